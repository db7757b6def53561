// Stand-in for Google Maps' MarkerOptions: the settings of a marker to add, kept as given.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;
    String snippet;
    float alpha = 1f;
    float rotation;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        // A null position is accepted here, while the Maps SDK's MarkerOptions.position throws
        // IllegalArgumentException for null.
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public String getSnippet() {
        return snippet;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
