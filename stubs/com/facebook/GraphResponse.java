// Stand-in for the Facebook SDK's GraphResponse: the answer to a Graph request, either a JSON
// object or an error message.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    final JSONObject jsonObject;
    final String error;

    GraphResponse(JSONObject jsonObject, String error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    @Override
    public String toString() {
        return "{GraphResponse json:" + jsonObject + " error:" + error + "}";
    }
}
