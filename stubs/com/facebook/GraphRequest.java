// Stand-in for the Facebook SDK's GraphRequest: answers the two Graph calls the app makes, locally
// and without a network. GET "/me" returns the token's account as {"id", "name"}; DELETE
// "/me/permissions" revokes the token. Callbacks run on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "/me", null, HttpMethod.GET, response -> {
            if (callback != null) {
                callback.onCompleted(response.jsonObject, response);
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Unlike the SDK, whose executeAsync sends the request over the network and returns a
     * GraphRequestAsyncTask, this stub returns nothing and only posts a locally built answer to
     * the main looper. The callback therefore runs only once that looper is idled.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response = respond();
            if (callback != null) {
                callback.onCompleted(response);
            }
        });
    }

    private GraphResponse respond() {
        if (accessToken == null || accessToken.isExpired()) {
            return new GraphResponse(null, "No valid access token");
        }
        String path = graphPath == null ? "" : graphPath.replaceAll("^/+|/+$", "");
        if (httpMethod == HttpMethod.GET && path.equals("me")) {
            return me();
        }
        if (httpMethod == HttpMethod.DELETE && path.equals("me/permissions")) {
            accessToken.revoke();
            if (AccessToken.getCurrentAccessToken() == accessToken) {
                AccessToken.setCurrentAccessToken(null);
            }
            try {
                return new GraphResponse(new JSONObject().put("success", true), null);
            } catch (JSONException e) {
                return new GraphResponse(null, e.getMessage());
            }
        }
        return new GraphResponse(null, "Unsupported request: " + httpMethod + " " + graphPath);
    }

    // The account's id and name; a "fields" parameter limits the answer to the listed ones
    // (other fields, such as email, are not known here and are left out).
    private GraphResponse me() {
        String fields = parameters == null ? null : parameters.getString("fields");
        List<String> wanted = fields == null ? null : Arrays.asList(fields.split("\\s*,\\s*"));
        try {
            JSONObject object = new JSONObject();
            if (wanted == null || wanted.contains("id")) {
                object.put("id", accessToken.getUserId());
            }
            if (wanted == null || wanted.contains("name")) {
                object.put("name", accessToken.getUserName());
            }
            return new GraphResponse(object, null);
        } catch (JSONException e) {
            return new GraphResponse(null, e.getMessage());
        }
    }
}
