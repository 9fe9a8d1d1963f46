/*
 * Lists push notification preferences, shown in a dialog titled with the notification-preferences
 * string or embedded when the host is PushActivity. Creating the view shows a loading view and
 * asks the subscription provider for the preferences asynchronously. On a non-empty result the
 * list gets a PushAdapter and the loading view hides. On an error or an empty result the loading
 * view hides and a long toast shows the message.
 */
package com.raltelor.medpulse.Fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.raltelor.medpulse.Activities.PushActivity;
import com.raltelor.medpulse.Adapters.PushAdapter;
import com.raltelor.medpulse.Interfaces.ICallbackEvent;
import com.raltelor.medpulse.Models.Configuration;
import com.raltelor.medpulse.Models.MedpulseException;
import com.raltelor.medpulse.ProviderFactory;
import com.raltelor.medpulse.R;

import java.util.List;

public class PushFragment extends BaseDialogFragment {


    View mLoadingView;
    private String mHomePageId = "";

    public void setHomePageId(String homePageId) {
        this.mHomePageId = homePageId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() instanceof PushActivity) {
            // With dialog mode off, the fragment's view goes into the activity layout instead of a
            // dialog window.
            setShowsDialog(false);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_push, container, false);
        // Declared final so the asynchronous callback below can set its adapter.
        final ListView lvPush = (ListView) view.findViewById(R.id.pushList);
        mLoadingView = view.findViewById(R.id.loadingView);
        mLoadingView.setVisibility(View.VISIBLE);
        ProviderFactory.get().getSubscriptionProvider().getPushPreferences(new ICallbackEvent<List<Configuration.PushPreference>, MedpulseException>() {
            @Override
            public void onError(MedpulseException e) {
                mLoadingView.setVisibility(View.GONE);
                e.showToast(getContext(), Toast.LENGTH_LONG);
            }

            @Override
            public void onCompleted(List<Configuration.PushPreference> data) {
                // A null or empty result is routed through onError, so it gets the same handling
                // as a failed request: the loading view hides and a toast appears.
                if (data != null && data.size() > 0) {
                    PushAdapter pushAdapter = new PushAdapter(getActivity(), data, "");
                    lvPush.setAdapter(pushAdapter);

                    mLoadingView.setVisibility(View.GONE);
                } else {
                    onError(new MedpulseException("Error getting data"));
                }

            }
        });
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title only shows when the fragment is displayed as a dialog.
        dialog.setTitle(getString(R.string.SETTINGS_NOTIFICATION_PREFERENCES));
        return dialog;
    }


}
