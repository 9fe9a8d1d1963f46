/*
 * Opens an Appboy session in onStart and closes it in onStop, so each subclass is counted in a
 * session while it is started.
 */
package com.raltelor.medpulse.Activities;

import android.support.v7.app.AppCompatActivity;

import com.appboy.Appboy;

public class BaseActivity extends AppCompatActivity {


    @Override
    protected void onStart() {
        super.onStart();
        Appboy.getInstance(this).openSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Appboy.getInstance(this).closeSession(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }
}
