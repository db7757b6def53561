/*
 * Returns a profile picture bitmap for a facebookId. It first looks in the local image cache kept
 * by SQLDatabaseApi. On a miss it downloads the picture, decodes it, and stores it back into that
 * cache. The download runs through CompletableFuture, but get() blocks the caller until it
 * finishes, so the method is synchronous for its callers. A failure in the download or while
 * waiting ends in null.
 */
package com.solnonex.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.solnonex.commons.Constants;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CompletableFuture;

public class FacebookDownloaderApi {

    private FacebookDownloaderApi() {
    }

    public static Bitmap downloadProfilePicture(String facebookId, Context context) {
        // A cache hit skips the network entirely. A downloaded picture is stored before it is
        // returned, so the next call for the same id is served locally.
        Bitmap ret = SQLDatabaseApi.retrieveImageByFacebookId(facebookId, context);
        if (ret != null) {
            return ret;
        }
        Log.v(FacebookDownloaderApi.class.getName(), "will load image of profile id " + facebookId);
        try {
            return CompletableFuture.supplyAsync(()-> {
                try {
                    StringBuffer sb = new StringBuffer(Constants.FACEBOOK_GRAPH).append(facebookId).append("/picture?type=large");
                    URL url = new URL(sb.toString());
                    URLConnection connection = url.openConnection();
                    InputStream in = connection.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    SQLDatabaseApi.storeImageByFacebookId(facebookId, bitmap, context);
                    return bitmap;
                }
                catch(Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
