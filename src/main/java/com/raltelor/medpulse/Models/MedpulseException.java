package com.raltelor.medpulse.Models;

import android.content.Context;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Utils.Extensions;

/**
 * A plain holder of a code and a message rather than a Throwable, so it cannot be thrown. It is
 * only shown to the user as a snackbar or a toast.
 */
public class MedpulseException {

    private String mMessage;

    private int mCode;

    /**
     * Keeps the last snackbar that was shown. It stays null until showSnackBar succeeds once.
     */
    Snackbar mSnackBar;

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public void setCode(int mCode) {
        this.mCode = mCode;
    }

    /**
     * With this constructor the code stays at its default of 0.
     */
    public MedpulseException(String message) {
        this.mMessage = message;

    }

    /**
     * Constructor for Exception manager
     *
     * @param code    Exception code
     * @param message Exception message
     */
    public MedpulseException(int code, String message) {
        this.mCode = code;
        this.mMessage = message;
    }

    public void log() {
    }

    /**
     * Shows the message in a white-on-blue snackbar, with an optional action.
     *
     * @param view     view to attach the snackbar to
     * @param time     snackbar duration
     * @param action   action label; no action is set when empty
     * @param listener action click listener
     */
    public void showSnackBar(View view, int time, String action, View.OnClickListener listener) {

        // When the view or its context is null nothing is shown, and mSnackBar keeps its previous
        // value.
        if (view != null && view.getContext() != null) {
            mSnackBar = Snackbar.make(view, mMessage, time);
            // An action is added only when both the label is non-empty and the listener is
            // non-null.
            if (!Extensions.IsNullOrEmpty(action) && listener != null)
                mSnackBar.setAction(action, listener);
            View sbView = mSnackBar.getView();
            TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            sbView.setBackgroundColor(view.getResources().getColor(R.color.medscapeblue));
            mSnackBar.show();
        }
    }

    public void showToast(Context context, int duration) {
        // A null context means no toast is shown.
        if (context != null) {
            Toast toast = Toast.makeText(context, mMessage, duration);
            toast.getView().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.toast));
            toast.show();
        }
    }
}
