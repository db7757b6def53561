// Stand-in for Google Maps' UiSettings: keeps the map's control flags; nothing is drawn.
package com.google.android.gms.maps;

public final class UiSettings {
    private volatile boolean myLocationButtonEnabled;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
