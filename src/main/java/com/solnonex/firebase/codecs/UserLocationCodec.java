/*
 * Holds a user's last known position, keyed by facebookId, and turns it into a coordinates-history
 * row, an Android Location, or JSON. Coordinates, accuracy and altitude start at Double.MAX_VALUE
 * and keep that value when the constructor receives a null Location. The row stores the update
 * time as yyyy-MM-dd HH:mm:ss in the default time zone and the permission flag as 1 or 0. Equality
 * looks only at facebookId. The static toJson and fromJson carry only altitude, latitude and
 * longitude.
 */
package com.solnonex.firebase.codecs;

import android.content.ContentValues;
import android.location.Location;
import android.util.Log;

import com.solnonex.interfaces.ICodecs;
import com.solnonex.schemas.CoordinatesSchema;
import com.google.firebase.database.Exclude;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLocationCodec implements  ICodecs {

    /**
     * Stays at Double.MAX_VALUE until a Location or a setter supplies a value.
     */
    private double longitude = Double.MAX_VALUE;
    private double lat = Double.MAX_VALUE;
    // permissions are assumed granted until reported otherwise
    private boolean permissionGranted = true;
    private double accuracy = Double.MAX_VALUE;
    private double alt= Double.MAX_VALUE;
    /**
     * Creation time in epoch milliseconds, formatted as text by getSchemaContentValues.
     */
    private long lastUpdated = System.currentTimeMillis();
    private String facebookId = null;

    public boolean isPermissionGranted() {
        return permissionGranted;
    }

    public void setPermissionGranted(boolean permissionGranted) {
        this.permissionGranted = permissionGranted;
    }

    public UserLocationCodec() {
    }

    /**
     * Builds a new Location with an empty provider name. Accuracy and update time are not copied
     * into it.
     */
    @Exclude
    public Location getLocation()
    {
        Location loc = new Location("");
        loc.setAltitude(getAlt());
        loc.setLatitude(getLat());
        loc.setLongitude(getLongitude());
        return loc;
    }

    /**
     * With a null Location only facebookId is set. The float accuracy from Location is widened to
     * double.
     */
    public UserLocationCodec(Location lastLocation, String faceBookId) {
        if (lastLocation != null) {
            setLat(lastLocation.getLatitude());
            setLongitude(lastLocation.getLongitude());
            setAccuracy(lastLocation.getAccuracy());
            setAlt(lastLocation.getAltitude());
        }
        setFacebookId(faceBookId);
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public void setAlt(double alt) {
        this.alt = alt;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLat() {
        return lat;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public double getAlt() {
        return alt;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    /**
     * Accuracy is not written to the row.
     */
    @Override
    @Exclude
    public ContentValues getSchemaContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(CoordinatesSchema.CoordinatesHistoryEntry.COLUMN_USER_FB_ID, this.getFacebookId());
        contentValues.put(CoordinatesSchema.CoordinatesHistoryEntry.ALTITUDE, this.getAlt());
        Date date = new Date(this.getLastUpdated());
        // Formats with the default time zone and locale. For example, epoch 0 in UTC becomes
        // 1970-01-01 00:00:00.
        SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String dateText  = df2.format(date);
        contentValues.put(CoordinatesSchema.CoordinatesHistoryEntry.COLUMN_TIMESTAMP, dateText);
        contentValues.put(CoordinatesSchema.CoordinatesHistoryEntry.LATITUDE, this.getLat());
        contentValues.put(CoordinatesSchema.CoordinatesHistoryEntry.LONGITUDE, this.getLongitude());
        // Stored as 1 when granted and 0 otherwise.
        contentValues.put(CoordinatesSchema.CoordinatesHistoryEntry.PERMISSION_GRANTED, this.isPermissionGranted()?1:0);
        return contentValues;
    }

    public String getFacebookId() {
        return facebookId;
    }


    @Override
    public boolean equals(Object obj)
    {
        if (obj == null) {
            return false;
        }
        // For objects of other types this falls back to Object identity, which is false for a
        // different object.
        if (!UserLocationCodec.class.isInstance(obj))
        {
            return super.equals(obj);
        }
        UserLocationCodec userLocationCodec = (UserLocationCodec) obj;
        // Two positions of the same user are equal whatever their coordinates or time.
        return (getFacebookId() == null && userLocationCodec.getFacebookId() == null || userLocationCodec.getFacebookId() != null && userLocationCodec.getFacebookId().equals(getFacebookId()));
    }
    /**
     * A null Location logs an error and returns null. Otherwise the result holds three double
     * fields keyed altitude, latitude and longitude.
     */
    public static JSONObject toJson(Location location) {
        if (location == null)
        {

            Log.e(UserLocationCodec.class.getName(), "Tried to get location of a null value");
            return null;
        }
        JSONObject obj = new JSONObject();
        // JSONObject.put rejects NaN or infinite values with JSONException, which is rethrown
        // below as a RuntimeException naming the location.
        try {
            obj.put("altitude", location.getAltitude());
            obj.put("latitude", location.getLatitude());
            obj.put("longitude", location.getLongitude());
        } catch (JSONException e) {
            e.printStackTrace();
            //little exception handling - should never happen
            throw new RuntimeException("failed to create json for location " + location.toString());
        }
        return obj;
    }

    /**
     * Reads the three keys that toJson writes. A missing or non-numeric key raises a
     * RuntimeException carrying the JSON text. Accuracy and time are not restored.
     */
    public static Location fromJson(JSONObject obj)
    {
        Location loc = new Location("providername");
        try {
            loc.setAltitude(obj.getDouble("altitude"));
            loc.setLatitude(obj.getDouble("latitude"));
            loc.setLongitude(obj.getDouble("longitude"));
        } catch (JSONException e) {
            e.printStackTrace();
            //little exception handling - should never happen
            throw new RuntimeException("Expected location from json " + obj.toString());
        }
        return loc;
    }
}
