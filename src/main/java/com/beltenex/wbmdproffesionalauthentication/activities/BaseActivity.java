package com.beltenex.wbmdproffesionalauthentication.activities;

import android.app.ActionBar;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.welrafen.wbmdcommons.extensions.StringExtensions;
import com.beltenex.wbmdproffesionalauthentication.R;

public abstract class BaseActivity extends AppCompatActivity {

    protected String mPvid;

    /**
     * Convenience method for subclasses to hide the ActionBar title.
     */
    protected void setTitleEmpty() {
        setTitle(StringExtensions.EMPTY);
    }

    /**
     * Sets the title on both the framework action bar and the support
     * action bar, whichever are present.
     *
     * @param text the title to show
     */
    public void setCustomTitle(String text) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(text);
        }

        android.support.v7.app.ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(text);
        }
    }

    /**
     * Lock the phones into portrait mode, forever.
     */
    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);

        // Only configurations where isPhone is true are locked to portrait. All others keep their
        // normal rotation.
        if (getResources().getBoolean(R.bool.isPhone)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
