// Stand-in for Google Maps' Marker: a marker on a GoogleMap; it can be moved and removed.
package com.google.android.gms.maps.model;

public final class Marker {
    private final Runnable onRemove;
    private final String title;
    private final BitmapDescriptor icon;
    private volatile LatLng position;

    // Made by GoogleMap.addMarker; onRemove takes the marker off that map.
    public Marker(MarkerOptions options, Runnable onRemove) {
        this.onRemove = onRemove;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    // This stand-in draws no info window, so the snippet has nowhere to show.
    public void setSnippet(String snippet) {
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void remove() {
        onRemove.run();
    }
}
