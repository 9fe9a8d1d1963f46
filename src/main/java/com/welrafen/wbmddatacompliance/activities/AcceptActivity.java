package com.welrafen.wbmddatacompliance.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.welrafen.wbmdcommons.R;
import com.welrafen.wbmddatacompliance.gdpr.GDPRState;
import com.welrafen.wbmddatacompliance.sharepreferences.SharedPreferenceManager;

/**
 * The blocker that holds the app until the user accepts the data terms. Accepting saves the
 * state, tells the app through a local broadcast and closes the screen.
 */
public class AcceptActivity extends AppCompatActivity {

    public static final String ACTION_ACCEPT = "com.beltenex.android.intent.GDPR_ACCEPT_ACTION";
    public static final String ACTION_OPEN_BLOCKER_VIEW = "com.beltenex.android.intent.GDPR_OPEN_BLOCKER_VIEW";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gdpr_accept);

        findViewById(R.id.gdpr_accept_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAccept();
            }
        });

        if (savedInstanceState == null) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_OPEN_BLOCKER_VIEW));
        }
    }

    private void onAccept() {
        GDPRState state = GDPRState.getInstance(this);
        state.setIsAccepted(true);
        new SharedPreferenceManager().saveGDRPState(state, this);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_ACCEPT));
        finish();
    }

    /**
     * Back does not pass the blocker: it only sends the app to the background.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }
}
