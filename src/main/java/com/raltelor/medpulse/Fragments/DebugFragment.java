/*
 * A developer settings screen for choosing a backend environment for four areas (feed, service,
 * config and article), clearing image and article caches, showing stored cookies, forcing a crash,
 * and resetting or forcing the GDPR consent state. onViewCreated wires every widget. Each spinner
 * is first set from its saved "DEBUGConfig_<name>" preference through loadSpinner and setSpinner.
 * Each new pick goes through handleOptionSelected, which updates Constants.Config and writes the
 * same preference back. Live is stored as an empty string and other environments in lower case,
 * which is why setSpinner compares without regard to case.
 */
package com.raltelor.medpulse.Fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelor.medpulse.Activities.DebugActivity;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.ProviderFactory;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Utils.Constants;
import com.welrafen.wbmddatacompliance.gdpr.GDPRState;
import com.welrafen.wbmddatacompliance.sharepreferences.SharedPreferenceManager;
import com.beltenex.imagelibrary.Imager;
import com.beltenex.imagelibrary.util.ImageFetcher;
import com.beltenex.wbmdprofessionalenvironmentswitcher.ProfEnvironmentManager;
import com.beltenex.wbmdprofessionalenvironmentswitcher.constants.EnvironmentType;

public class DebugFragment extends BaseDialogFragment {

    /**
     * Inflated layout that every findViewById call below goes through, so onCreateView must have
     * run before onViewCreated, the clear methods or the GDPR handlers touch it.
     */
    private View mRootView;
    private Button crashButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hosted inside DebugActivity, the fragment is embedded as a normal view; anywhere else it
        // is shown as a dialog built by onCreateDialog.
        if (getActivity() instanceof DebugActivity) {
            this.setShowsDialog(false);
        }
        // The fragment instance survives configuration changes, but its views are still rebuilt,
        // so mRootView is reassigned on every onCreateView.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_debug, container, false);

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // FEED Environment Spinner
        Spinner feedSpinner = (Spinner) mRootView.findViewById(R.id.feed_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.environments, R.layout.spinner_layout);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        feedSpinner.setAdapter(adapter);
        // The saved environment is applied to the spinner before the selection listener is
        // attached.
        loadSpinner(feedSpinner, "Feed");
        feedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The visible label is stored, not the position i, so the strings in
                // R.array.environments must match the names setSpinner checks. The cast relies on
                // spinner_layout's root being a TextView.
                String selectedOption = ((TextView) view).getText().toString();
                handleOptionSelected(selectedOption, "Feed");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // SERVICE Environment Spinner
        Spinner serviceSpinner = (Spinner) mRootView.findViewById(R.id.service_spinner);
        ArrayAdapter<CharSequence> service_adapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.environments, R.layout.spinner_layout);
        // Specify the layout to use when the list of choices appears
        service_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        serviceSpinner.setAdapter(service_adapter);
        loadSpinner(serviceSpinner, "Service");
        serviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedOption = ((TextView) view).getText().toString();
                handleOptionSelected(selectedOption, "Service");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // CONFIG Environment Spinner
        Spinner configSpinner = (Spinner) mRootView.findViewById(R.id.config_spinner);
        ArrayAdapter<CharSequence> config_adapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.environments, R.layout.spinner_layout);
        // Specify the layout to use when the list of choices appears
        config_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        configSpinner.setAdapter(config_adapter);
        loadSpinner(configSpinner, "Config");
        configSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedOption = ((TextView) view).getText().toString();
                // Picking an option also persists it under "DEBUGConfig_Config", exactly as the
                // other spinners do.
                handleOptionSelected(selectedOption, "Config");

                // On tablets, refresh resources for the new config environment
                if (!getResources().getBoolean(R.bool.isPhone)) {
                    // Only when the isPhone resource is false, i.e. on tablets, are resource
                    // updates requested again so they come from the newly chosen config
                    // environment.
                    ProviderFactory.get().getSubscriptionProvider().getResourceUpdates(getContext(), null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // ARTICLE Environment Spinner
        Spinner articleSpinner = (Spinner) mRootView.findViewById(R.id.article_spinner);
        ArrayAdapter<CharSequence> article_adapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.environments, R.layout.spinner_layout);
        // Specify the layout to use when the list of choices appears
        article_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        articleSpinner.setAdapter(config_adapter);
        loadSpinner(articleSpinner, "Article");
        articleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                //Get the value selected from the the spinner.
                String selectedOption = ((TextView) view).getText().toString();
                handleOptionSelected(selectedOption, "Article");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // Crash button
        crashButton = (Button) mRootView.findViewById(R.id.crash_button);
        crashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The unchecked exception escapes the click callback on the main thread, so the
                // app terminates the way a real crash would.
                throw new RuntimeException(); // Force a crash
            }
        });

        Button clearDataButton = (Button) mRootView.findViewById(R.id.clearCache);
        clearDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getContext(), "Images and Articles cleared", Toast.LENGTH_SHORT).show();
                // The toast is shown before clearing starts, so it appears even if a clear step
                // throws.
                onClearCache(view);
            }
        });
        Button clearImageDataButton = (Button) mRootView.findViewById(R.id.clearImageCache);
        clearImageDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getContext(), "Images cleared", Toast.LENGTH_SHORT).show();
                clearImageCache(view);
            }
        });
        Button cookiesButton = (Button) mRootView.findViewById(R.id.cookies);
        cookiesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getCookies();
            }
        });
        // This fetcher attaches the shared image cache when the view is created; clearImageCache
        // builds its own fetcher rather than reusing this one.
        ImageFetcher imageFetcher = new ImageFetcher(getActivity(), 80);
        imageFetcher.addImageCache(getFragmentManager(), RaltelorApplication.getImageCache());


        Button clearArticleDataButton = (Button) mRootView.findViewById(R.id.clearArticleCache);
        clearArticleDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getContext(), "Articles cleared", Toast.LENGTH_SHORT).show();
                clearArticleCache(view);
            }
        });
        Button resetGDPRButton = (Button) mRootView.findViewById(R.id.reset_gdpr_button);
        resetGDPRButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the GDPR singleton's four flags to false, then persists it so the cleared
                // state survives a restart.
                GDPRState state = GDPRState.getInstance(getActivity());
                state.setIsAccepted(false);
                state.setGeoLocated(false);
                state.setGeoCodeEU(false);
                state.setForeceShowOverride(false);
                CompoundButton gdpr_force = (CompoundButton) mRootView.findViewById(R.id.bttn_gdpr_force);
                // If the toggle was on, unchecking it fires its own listener below, which also
                // saves the state and shows "Force GDPR Disabled" before the reset toast appears.
                gdpr_force.setChecked(false);
                SharedPreferenceManager manager = new SharedPreferenceManager();
                manager.saveGDRPState(state,getActivity());
                Toast.makeText(getActivity(),"GDPR Status Reset",Toast.LENGTH_SHORT).show();
            }
        });


        CompoundButton gdpr_force = (CompoundButton) mRootView.findViewById(R.id.bttn_gdpr_force);
        // The toggle is restored from the current GDPR state before the listener is attached, so
        // this initial setChecked neither saves nor shows a toast.
        gdpr_force.setChecked(GDPRState.getInstance(getActivity()).isForceShowOverride());
        gdpr_force.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Updates the in-memory singleton first, then saves that same instance, so the
                // stored value matches the toggle.
                GDPRState.getInstance(getActivity()).setForeceShowOverride(b);
                String toastMessage = b ? "Force GDPR Enabled" : "Force GDPR Disabled";
                Toast.makeText(getActivity(),toastMessage,Toast.LENGTH_SHORT).show();
                SharedPreferenceManager manager = new SharedPreferenceManager();
                manager.saveGDRPState(GDPRState.getInstance(getActivity()),getActivity());
            }
        });

    }

    private void loadSpinner(Spinner spinner, String spinnerName) {
        // With no saved value the default "" comes back, and setSpinner maps it to position 0
        // (live).
        String spinnerValue = SharedPreferenceProvider.get().get("DEBUGConfig_" + spinnerName, "");
        setSpinner(spinner, spinnerValue);
    }

    private void setSpinner(Spinner spinner, String spinnerValue) {
        // Positions follow the order of R.array.environments; for example, a stored "qa01" matches
        // "QA01" without regard to case and selects position 3. A value matching none of these
        // leaves the current selection unchanged.
        if (spinnerValue == null || spinnerValue.equalsIgnoreCase("") || spinnerValue.equalsIgnoreCase("live")) {
            spinner.setSelection(0);
        } else if (spinnerValue.equalsIgnoreCase("Staging")) {
            spinner.setSelection(1);
        } else if (spinnerValue.equalsIgnoreCase("QA00")) {
            spinner.setSelection(2);
        } else if (spinnerValue.equalsIgnoreCase("QA01")) {
            spinner.setSelection(3);
        } else if (spinnerValue.equalsIgnoreCase("QA02")) {
            spinner.setSelection(4);
        } else if (spinnerValue.equalsIgnoreCase("Dev")) {
            spinner.setSelection(5);
        }

    }

    /**
     * Maps a chosen label to the matching Constants.Config setter and persists it. For example,
     * "Live" becomes "" everywhere, while "QA00" from the Service spinner stores "qa00" in
     * Constants and preferences and "QA00" in ProfEnvironmentManager.
     */
    private void handleOptionSelected(String selectedOption, String originName) {
        // "live" is stored as an empty environment
        String storedOption = selectedOption;
        if (null != selectedOption && selectedOption.equalsIgnoreCase("live")) {
            storedOption = "";
        }
        // originName is compared without regard to case; a name outside these four still gets its
        // preference saved below.
        if (originName.equalsIgnoreCase("Article")) {
            Constants.Config.setmArticleEnvironment(storedOption.toLowerCase());
        } else if (originName.equalsIgnoreCase("Feed")) {
            Constants.Config.setmFeedEnvironment(storedOption.toLowerCase());
        } else if (originName.equalsIgnoreCase("Config")) {
            Constants.Config.setmConfigEnvironment(storedOption.toLowerCase());
        } else if (originName.equalsIgnoreCase("Service")) {
            Constants.Config.setmServiceEnvironment(storedOption.toLowerCase());
            // Service is the only area also handed to ProfEnvironmentManager, and it gets the
            // upper-case form rather than the lower-case one.
            ProfEnvironmentManager.saveEnvironment(getContext(), storedOption.toUpperCase(), EnvironmentType.service);
        }
        // The key uses originName as passed, so loadSpinner must use the same spelling, e.g.
        // "DEBUGConfig_Feed".
        SharedPreferenceProvider.get().save("DEBUGConfig_" + originName, storedOption.toLowerCase());

    }

    /**
     * Attaches the application-wide image cache to a new ImageFetcher so that clearCache acts on
     * the shared cache. It also clears the Imager cache and resets the button label to "Clear
     * Image 0 MB".
     */
    public void clearImageCache(View view) {
        ImageFetcher imageFetcher = new ImageFetcher(getActivity(), 80);
        imageFetcher.addImageCache(getFragmentManager(), RaltelorApplication.getImageCache());
        // Clears the fetcher's cache, which is the shared application image cache attached just
        // above.
        imageFetcher.clearCache();
        // The Imager library keeps its own cache, so it is cleaned separately.
        Imager.with(getActivity()).cleanCache();
        final Button clearImageButton = (Button) mRootView.findViewById(R.id.clearImageCache);
        // The label is set directly to zero instead of being measured again after clearing.
        clearImageButton.setText("Clear Image " + 0L + " MB");

    }

    public void clearArticleCache(View view) {
        RaltelorApplication.get();
        // Empties the application's cache provider, which holds cached articles.
        RaltelorApplication.getCacheProvider().clear();

    }

    /**
     * Clears images first and then articles; the clearCache button calls this after its combined
     * toast.
     */
    public void onClearCache(View view) {
        clearImageCache(view);
        clearArticleCache(view);

    }

    public void getCookies() {
        String cookies;
        try {
            // The cookie string is stored encrypted under "pref_cookie"; if reading or decrypting
            // it throws, the stack trace is printed and no toast is shown.
            cookies = SharedPreferenceProvider.get().getDecrypted("pref_cookie", "");
            Toast.makeText(getActivity(), "Cookies are " + cookies, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title only shows when the fragment is displayed as a dialog, i.e. when it is not
        // hosted by DebugActivity.
        Dialog d = super.onCreateDialog(savedInstanceState);
        d.setTitle("Debug");
        return d;

    }
}
