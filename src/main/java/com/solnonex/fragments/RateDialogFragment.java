/*
 * Shows a rating prompt whose three buttons open the app's store page, dismiss the dialog, or open
 * a donation link, and each button saves whether to keep reminding. That choice comes from a radio
 * button in the inflated view: checked stores false under the reminder key, unchecked stores true.
 * A counter of how many times the prompt's view was created is also kept in the activity's private
 * preferences, which getSharedPref opens lazily.
 */
package com.solnonex.fragments;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.View;

import com.solnonex.activities.R;

public class RateDialogFragment extends DialogFragment
{
    private SharedPreferences sharedPref;
    /**
     * Kept so that updateReminder can find the radio button after any button is pressed.
     */
    private View rateDialogView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null parent is passed because the view is handed to the builder rather than attached
        // to a container.
        rateDialogView = getActivity().getLayoutInflater().inflate(R.layout.rate_dialog, null);
        builder.setView(rateDialogView)
                .setPositiveButton(R.string.rate_now, (dialog, id) -> {
                    openAppOnGooglePlay();
                    updateReminder();
                })
                .setNeutralButton(R.string.later, (dialog, id) -> {
                    //User hits "Maybe later"
                    //clean up/dismiss dialog
                    RateDialogFragment.this.getDialog().cancel();
                    updateReminder();

                })
                .setNegativeButton(R.string.donate, (dialog, id) -> {
                    openLink("https://payments.example/donate/4");
                    RateDialogFragment.this.getDialog().cancel();
                    updateReminder();

                });
        return builder.create();
    }

    private void updateReminder()
    {
        // Read at click time, so the radio button's last state decides the stored value.
        AppCompatRadioButton dontRemindRadioButton = rateDialogView.findViewById(R.id.radio_no_remind);
        if (dontRemindRadioButton.isChecked())
        {
            storeBoolean(getString(R.string.preferences_rate_app_reminder), false);
        }
        else
        {
            storeBoolean(getString(R.string.preferences_rate_app_reminder), true);
        }
    }

    private void storeBoolean(String key, boolean value)
    {
        SharedPreferences.Editor sharedEditor = getSharedPref().edit();
        sharedEditor.putBoolean(key, value);
        // commit writes synchronously, so the value is saved before the click handler continues.
        sharedEditor.commit();
    }

    private void storeInt(String key, int value)
    {
        SharedPreferences.Editor sharedEditor = getSharedPref().edit();
        sharedEditor.putInt(key, value);
        sharedEditor.commit();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // e.g. a stored count of 2 becomes 3, and a missing key starts from 0 and is stored as 1.
        int numOfViews = getSharedPref().getInt(getString(R.string.num_of_rateremind_views), 0);
        ++numOfViews;
        storeInt(getString(R.string.num_of_rateremind_views), numOfViews);
    }

    /**
     * Created on first use from the hosting activity, so it needs the fragment to be attached.
     */
    public SharedPreferences getSharedPref()
    {
        if (sharedPref == null)
        {
            sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        }
        return sharedPref;
    }

    /**
     * Opens the app's store page in the market app, falling back to the web page.
     */
    private void openAppOnGooglePlay()
    {
        String packageName = getActivity().getPackageName();
        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        }
        catch (ActivityNotFoundException anfe)
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private void openLink(String link)
    {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }
}
