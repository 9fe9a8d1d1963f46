/*
 * Hosts a CommentsFragment built from the "articleid", "CollectionId" and "commentuser" extras in
 * the container view. The up button records a close beacon and then goes back. Phones are locked
 * to portrait. When the activity handles a configuration change itself, the soft keyboard is
 * hidden before the change is applied.
 */
package com.raltelor.medpulse.Activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.raltelor.medpulse.Fragments.CommentsFragment;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Omniture.OmnitureManager;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Utils.Enumerations;

public class CommentsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comments);

        Intent intent = getIntent();

        // With no intent, no fragment is added and only the action bar setup runs.
        if(intent != null)
        {
            String articleId = intent.getStringExtra("articleid");
            String collectionId = intent.getStringExtra("CollectionId");
            String commentUser = intent.getStringExtra("commentuser");

            // The fragment is added under the TAG_COMMENTS name so that it can be found later by
            // tag.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, CommentsFragment.newInstance(articleId,collectionId,commentUser),Enumerations.FragmentTags.TAG_COMMENTS.toString())
                    .commit();
        }



        ActionBar b = getSupportActionBar();
        b.setDisplayHomeAsUpEnabled(true);

        if(getResources().getBoolean(R.bool.isPhone))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle presses on the action bar items
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The close beacon is sent before back runs, while the activity is still alive.
                OmnitureManager.get().setBeacon("mp-comm", "close");
                onBackPressed();
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The keyboard is hidden before super applies the new configuration.
        hideKeyboard(CommentsActivity.this);
        super.onConfigurationChanged(newConfig);
    }

    public void hideKeyboard(Activity activity)
    {
        if(activity != null) {
            // The input method service is taken from the application context rather than from the
            // activity passed in.
            Object systemService = RaltelorApplication.get().getSystemService(INPUT_METHOD_SERVICE);
            if (systemService != null && systemService instanceof InputMethodManager) {
                InputMethodManager inputManager = (InputMethodManager) systemService;
                // Hides the keyboard only when the activity has a focused view with a window
                // token; the flags value 0 requests no special hiding behaviour.
                if (inputManager != null && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null)
                    inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }
}
