/*
 * Shows an alert with one OK button, using a title, message and button action that the caller sets
 * through setters before the dialog is shown. onCreateDialog reads those fields when it builds the
 * dialog, so setter calls made after that do not change a dialog already built. Pressing OK either
 * passes a back press to the host activity or just dismisses the dialog.
 */
package com.beltenex.wbmdproffesionalauthentication.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.beltenex.wbmdproffesionalauthentication.R;

public class ErrorDialog extends DialogFragment {

    private String errorMsg;
    private String title;
    boolean isGoBack;

    public ErrorDialog() {
        errorMsg = "";
        title = "";
        isGoBack = false;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder dialogBuilder;
        dialogBuilder = new AlertDialog.Builder(getContext(), R.style.alertDialog);

        // A null or empty title leaves the dialog untitled, but an empty message is still set.
        if(title != null && !title.isEmpty())
            dialogBuilder.setTitle(title);

        if (errorMsg != null)
            dialogBuilder.setMessage(errorMsg);

        dialogBuilder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // When isGoBack is set, the dialog is not dismissed here, and the host
                        // activity's back handling runs instead.
                        if(isGoBack)
                            getActivity().onBackPressed();
                        else
                            dismiss();
                    }
                }
        );

        return dialogBuilder.create();
    }

    public void setErrorMsg(String msg)
    {
        errorMsg = msg;
    }

    public void setTitle(String msg)
    {
        title = msg;
    }

    public void setGoBack(boolean isGoBackIn)
    {
        isGoBack = isGoBackIn;
    }
}
