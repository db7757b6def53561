/*
 * Draws one marker per user on a GoogleMap, keyed by facebookId. Each marker's icon is the user's
 * profile picture, cropped and rotated by a random angle, and the camera can pan to a user. One
 * shared instance holds the map, the hosting activity, and the marker and circle maps. clear()
 * removes everything and drops the instance, so the next getInstance() call builds a new one. The
 * class also picks the fresher of the two last known device locations.
 */
package com.solnonex.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.solnonex.commons.Utils;
import com.solnonex.firebase.codecs.UserCodec;
import com.solnonex.firebase.codecs.UserLocationCodec;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Random;

/**
 * This is a wrapper around the google maps class.
 * It is responsible to draw the markers of the friends on it and the owner
 */
public class MapsApi {
    private static MapsApi mapsApiInst;
    private GoogleMap googleMap;
    private HashMap<String, Marker> markers = new HashMap<>();
    private HashMap<String, Circle> circles = new HashMap<>();
    private Activity hostingActivity = null;

    private MapsApi(GoogleMap googleMapp, Activity hostingActivity) {
        if (googleMap == null) {
            googleMap = googleMapp;
        }
        this.hostingActivity = hostingActivity;
    }


    /**
     * Later calls return the first instance until clear() resets it; they hand it their map only
     * while it has none.
     */
    public static MapsApi getInstance(GoogleMap mapp, Activity hostingActivity) {
        if (mapsApiInst == null) {
            mapsApiInst = new MapsApi(mapp, hostingActivity);
        } else if (mapsApiInst.googleMap == null) {
            mapsApiInst.googleMap = mapp;
        }
        return mapsApiInst;
    }

    public void clear() {
        for (Circle circle : circles.values()) {
            circle.remove();
        }
        for (Marker marker : markers.values()) {
            marker.remove();
        }
        // After the map and the shared instance are nulled this object must not be used again;
        // getInstance() hands out a new one.
        googleMap.clear();
        mapsApiInst = null;
        googleMap = null;
    }

    /**
     * find last location of user (note: in the most accurate time and maybe not accurate location)
     *
     * @return last best location
     */

    public Location getLastBestLocation(LocationManager mLocationManager) {
        Location locationGPS = mLocationManager.getLastKnownLocation(
                LocationManager.GPS_PROVIDER);
        Location locationNet = mLocationManager.getLastKnownLocation(
                LocationManager.NETWORK_PROVIDER);

        long GPSLocationTime = 0;
        if (null != locationGPS) {
            GPSLocationTime = locationGPS.getTime();
        }

        long NetLocationTime = 0;

        if (null != locationNet) {
            NetLocationTime = locationNet.getTime();
        }

        // A provider without a fix counts as time 0, and GPS wins only when it is strictly newer.
        // For example, GPS at 1000 ms and network at 900 ms returns GPS; equal times return the
        // network fix, and when both are missing the result is null.
        if (0 < GPSLocationTime - NetLocationTime) {
            return locationGPS;
        } else {
            return locationNet;
        }
    }

    /**
     * Synchronized on the instance, as removeByFbId is, so the two never run at once. The profile
     * picture is fetched through FacebookDownloaderApi on every call, even when the marker already
     * exists and only moves. That fetch may block on a network download.
     */
    public synchronized void updateCameraLocation(final UserLocationCodec location, UserCodec owner, boolean zoomToTarget, Context appContext) {
        if (location != null && owner != null) {
            Location lastLocation = location.getLocation();
            LatLng lastKnownLocation = new LatLng(lastLocation.getLatitude(),
                    lastLocation.getLongitude());
            Random random = new Random();
            // The same random angle rotates both the marker and the picture passed to
            // Utils.getMarkupCroppedBitmap.
            int rotValue = random.nextInt(360);
            MarkerOptions options = new MarkerOptions().position(lastKnownLocation)
                    .title(owner.getFullName())
                    .alpha(0.9f)
                    .rotation(rotValue)
                    .snippet("Updated on " + Utils.epochToDateString(location.getLastUpdated()));
            Bitmap picture = FacebookDownloaderApi.downloadProfilePicture(owner.getFacebookId(), appContext);
            Bitmap markup = Utils.getMarkupCroppedBitmap(picture, rotValue);
            options.icon(BitmapDescriptorFactory.fromBitmap(markup));
            Marker existingMarker = markers.get(owner.getFacebookId());
            if (existingMarker != null) {
                // An existing marker moves and shows the new update time; its icon and title keep
                // their first values.
                existingMarker.setPosition(lastKnownLocation);
                existingMarker.setSnippet(options.getSnippet());
            } else {
                Marker marker = googleMap.addMarker(options);
                markers.put(owner.getFacebookId(), marker);
            }
            // Camera moves are posted with runOnUiThread, so without a hosting activity the camera
            // cannot move. The marker has still been placed above.
            if (this.hostingActivity == null) {
                Log.e(MapsApi.class.getName(), "Failed to locate friend since hostingActivity is null");

            } else if (zoomToTarget && this.hostingActivity != null) {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(lastKnownLocation)      // Sets the center of the map to the target
                        .zoom(12)                   // Sets the zoom
                        .build();                   // Creates a CameraPosition from the builder

                // The camera position is built on the calling thread, and only the animation is
                // posted to the UI thread.
                this.hostingActivity.runOnUiThread(() -> {
                            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        }
                );
            }

        } else {
            // Reached when the location or the owner is null; nothing is drawn or moved.
            Log.v(MapsApi.class.getName(), "googleMap is null - nothing to draw!");
        }
    }

    /**
     * Removes the map objects first and then their entries; an unknown fbId changes nothing.
     */
    public synchronized void removeByFbId(String fbId) {
        Marker m = markers.get(fbId);
        Circle c = circles.get(fbId);
        if (m != null) {
            m.remove();
        }
        if (c != null) {
            c.remove();
        }
        markers.remove(fbId);
        circles.remove(fbId);
    }
}
