package com.beltenex.wbmdprofessionalenvironmentswitcher;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.beltenex.wbmdprofessionalenvironmentswitcher.constants.EnvironmentNames;
import com.beltenex.wbmdprofessionalenvironmentswitcher.constants.EnvironmentType;

/**
 * Responsible for showing switcher dialog displaying available environments to choose from and saves
 * user selection.
 *
 * In order to receive notification of what option user selected, pass in object that
 * implements IOptionSelectionListener
 */
public class SwitcherDialog extends DialogFragment {

    /**
     * Only the type is written to the instance state; the options are rebuilt from it, and the
     * listener and context exist only on this instance.
     */
    private String[] options;
    private Context context;

    private EnvironmentType mType;
    private IOptionSelectionListener listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog the system recreates gets its type back from the saved state.
        if (savedInstanceState != null)
            setOptions((EnvironmentType) savedInstanceState.getSerializable("environment.type"));

        // The activity is kept so the click handler can save with it later.
        context = getActivity();

        // 1) Building the AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // setOptions must have set options before the dialog is built, because it is read here and
        // in getSelectedOption. Choosing an item saves at once and closes the dialog, with no
        // confirm step.
        builder.setSingleChoiceItems(options, getSelectedOption(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // User selected option which is stored in 'which'
                ProfEnvironmentManager.saveEnvironment(context, options[which], mType);
                // Saving comes before the callback, so the listener already sees the new saved
                // value.
                if(listener != null)
                    listener.onOptionSelected(options[which]);
                dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("environment.type", mType);
    }

    /**
     * Sets the options that will be presented to user. Based on incoming type. For example would
     * present Content or Feed environment options.
     * @param type of option, e.g. Service, Content, Feed, etc
     */
    public void setOptions(EnvironmentType type){
        if(type == null)
            return;
        // mType is stored even when the switch below assigns no options.
        this.mType = type;

        switch (mType){
            case content:
                options = EnvironmentNames.getContentOptions();
                break;
            case feed:
                options = EnvironmentNames.getFeedOptions();
                break;
            case service:
                options = EnvironmentNames.getServiceOptions();
                break;
            case ad:
                options = EnvironmentNames.getAdOptions();
                break;
        }
    }

    /**
     * Looks at the options array provided by client and what's currently saved in
     * SharedPreferences for this environment. Thereby figuring out what radio button to check
     * from within provided options.
     *
     * So if user has
     *          option1,
     *          option2,
     *          option3 (this one saved in SharedPreferences)
     *  then would verify options array and check option3
     *
     * @return Integer that'll check/select that option in options array
     */
    private int getSelectedOption(){

        String savedOption = ProfEnvironmentManager.getSavedEnvironment(context, mType);

        // Look for option that is already saved in SharedPreferences
        for(int i=0; i<options.length; i++){
            // Matching is exact and case-sensitive.
            if(options[i].equals(savedOption))
                return i;
        }

        // With no saved match, the first option is checked.
        return 0;
    }

    /**
     * Set an object that will be called once user picks environment option from the dialog. The
     * object must implement IOptionSelectionListener
     */
    public void setListener(IOptionSelectionListener listener) {
        this.listener = listener;
    }
}
