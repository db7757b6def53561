/*
 * Inflates the map layout and, once the activity exists, writes into its title how many location
 * records are stored in the CoordinatesSchema table.
 */
package com.solnonex.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnonex.activities.R;
import com.solnonex.api.SQLDatabaseApi;
import com.solnonex.schemas.CoordinatesSchema;

public class MapsFragment extends Fragment
{

    public static MapsFragment newInstance()
    {
        MapsFragment fragment = new MapsFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The title is looked up in the activity's view hierarchy, and a missing view skips the
        // count query entirely.
        TextView titleTextView = getActivity().findViewById(R.id.maps_title_textview);
        // set the title according to the number of people on the map
        if (titleTextView != null)
        {
            // The count covers all stored coordinate rows; e.g. 4 rows fills the friends_on_map
            // format with 4.
            long count = SQLDatabaseApi.countRecords(CoordinatesSchema.class, getActivity());
            titleTextView.setText(String.format(getString(R.string.friends_on_map), count));
        }
    }
}
