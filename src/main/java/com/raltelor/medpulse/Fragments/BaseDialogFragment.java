package com.raltelor.medpulse.Fragments;

import android.support.v4.app.DialogFragment;

/**
 * Base of the app's fragments that show either as a dialog (tablets) or embedded in an activity
 * (phones).
 */
public class BaseDialogFragment extends DialogFragment {

    @Override
    public void onDestroyView() {
        // A retained fragment keeps its dialog across rotation; clearing the dismiss message stops
        // the old dialog from dismissing the fragment when its view is destroyed.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
