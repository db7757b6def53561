// Stand-in for Google Maps' SupportMapFragment: shows a plain light green area instead of a map,
// and hands its GoogleMap to getMapAsync callbacks on the main thread once it is attached.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private static final int MAP_COLOUR = 0xFFD4EDC9;

    private final GoogleMap googleMap = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapArea = new View(inflater.getContext());
        mapArea.setBackgroundColor(MAP_COLOUR);
        return mapArea;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }
        waiting.clear();
    }

    // Call on the main thread. Before the fragment is attached, the callback waits for onAttach.
    public void getMapAsync(OnMapReadyCallback callback) {
        if (isAdded()) {
            deliver(callback);
        } else {
            waiting.add(callback);
        }
    }

    private void deliver(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(googleMap));
    }
}
