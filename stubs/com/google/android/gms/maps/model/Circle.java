// Stand-in for Google Maps' Circle. The app never adds circles, so none is ever made and
// removing one has nothing to undo.
package com.google.android.gms.maps.model;

public final class Circle {
    private Circle() {
    }

    public void remove() {
    }
}
