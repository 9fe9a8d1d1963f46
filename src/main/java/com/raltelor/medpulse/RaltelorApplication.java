/*
 * Starts analytics, push messaging, crash reporting and two file caches when the process starts,
 * then serves as a static holder for process-wide state. onCreate stores the instance in a static
 * field, so get(), getCacheProvider(), getAppCacheProvider(), getImageCache() and registerAlarm()
 * depend on onCreate having run first. It also keeps the signed-in user's profile, the locale,
 * LiveFyre personas and a background flag, which other code sets and reads through plain
 * accessors. Push registration runs on its own thread, off the startup path.
 */
package com.raltelor.medpulse;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;
import android.os.SystemClock;
import android.os.UserManager;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.adobe.mobile.Config;
import com.appboy.Appboy;
import com.appboy.AppboyLifecycleCallbackListener;
import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.raltelor.medpulse.Models.LiveFyrePersona;
import com.raltelor.medpulse.Models.UserProfile;
import com.raltelor.medpulse.Omniture.OmnitureManager;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.Services.ContentUpdateBroadcastReceiver;
import com.raltelor.medpulse.Utils.Constants;
import com.raltelor.medpulse.Utils.Extensions;
import com.beltenex.caching.CacheProvider;
import com.beltenex.caching.ICacheProvider;
import com.beltenex.imagelibrary.Trace;
import com.beltenex.imagelibrary.util.ImageCache;
import com.beltenex.wbmdproffesionalauthentication.providers.AccountProvider;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.List;

public class RaltelorApplication extends MultiDexApplication {

    private static RaltelorApplication mInstance;
    private List<LiveFyrePersona> mLiveFyrePersonas;
    private static final String TAG = RaltelorApplication.class.getSimpleName();
    boolean mIsBackground;
    /**
     * Created lazily by getImageCache and then shared by every caller in the process.
     */
    private static ImageCache.ImageCacheParams mImageCache;
    /**
     * Content cache kept under the platform cache directory, which the system may clear when
     * storage runs low.
     */
    private ICacheProvider mCacheProvider;
    /**
     * Config cache kept under the app's files directory, which persists until the app's data is
     * cleared.
     */
    private ICacheProvider mAppCacheProvider;
    private String mLocale;
    private String mShareHistoryFileName = "share_history.xml";
    private UserProfile mUser;

    public boolean isBackground() {
        return mIsBackground;
    }

    public void setIsBackground(boolean mIsBackground) {
        this.mIsBackground = mIsBackground;
    }

    public String getLocale() {
        // When Extensions.IsNullOrEmpty reports the stored locale as unset, "en_us" is returned,
        // so callers never see null or an empty locale.
        if (Extensions.IsNullOrEmpty(mLocale)) {
            return "en_us";
        } else
            return mLocale;
    }

    public void setLocale(String locale) {
        mLocale = locale;
    }

    @Override
    // Called when the application is starting, before any other application objects have been created.
    public void onCreate() {
        super.onCreate();

        // Runs before mInstance is assigned; this works because configureComScore uses
        // getApplicationContext() rather than get().
        configureComScore();

        // Must come before initAppCacheProvider and initCacheProvider, which call
        // RaltelorApplication.get() and would get null otherwise.
        mInstance = this;
        Config.setContext(getApplicationContext());

        Constants.Config.InitConfig();

        // The flag is saved only when a user is already signed in at process start; nothing here
        // clears it for signed-out launches.
        if (AccountProvider.isUserLoggedIn(RaltelorApplication.this)){
            SharedPreferenceProvider.get().save("should_increment",true);
        }

        final Context applicationContext = this;

        // Registered during onCreate so both listeners see every activity created afterwards.
        registerActivityLifecycleCallbacks(new AppboyLifecycleCallbackListener());
        registerActivityLifecycleCallbacks(new com.raltelor.medpulse.Utils.LifeCycleListener());

        // Any exception from the token fetch or registration is swallowed, so a failure just skips
        // push registration for this launch.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = FirebaseInstanceId.getInstance().getToken();
                    Appboy.getInstance(applicationContext).registerAppboyPushMessages(token);
                } catch (Exception e) {

                }
            }
        }).start();

        isAdminUser(RaltelorApplication.this);
        initAppCacheProvider();
        initCacheProvider();

        // Saved as the string "1", unlike the boolean used for should_increment, so readers must
        // fetch it as a string.
        SharedPreferenceProvider.get().save("should_send_launch_open", "1");

        // Crash reporting starts only here, after the preceding setup steps.
        initCrashlytics();

        OmnitureManager.get().setOmnitureModuleData(this);

    }

    void isAdminUser(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getPackageManager().getUserBadgedLabel("", android.os.Process.myUserHandle());

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            UserManager myUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        }
    }

    private void enabledStrictMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .penaltyDeath()
                    .build());
        }
    }

    private void configureComScore() {
        // Configure our comScore PublisherConfiguration
        PublisherConfiguration myPublisherConfig = new PublisherConfiguration.Builder()
                .publisherId("YOUR_PUBLISHER_ID")
                .publisherSecret("YOUR_PUBLISHER_SECRET")
                .build();
        Analytics.getConfiguration().addClient(myPublisherConfig);
        Analytics.start(getApplicationContext());
    }

    private void initCrashlytics() {
        Fabric.with(this, new Crashlytics());
    }

    public String getLoggedInUserId() {
        // Both the profile and its basic profile must be non-null; a profile without basic data
        // also takes the fallback path.
        if (mUser != null && mUser.getBasicProfile()!= null)
            return mUser.getBasicProfile().getUserId();
        else {
            Trace.e(TAG, "No user is set");
            // After a cold start no user is set yet: the id saved at sign-in (cleared at logout) is
            // used, or an empty string, never null, when there is none.
            try {
                return SharedPreferenceProvider.get().getDecrypted("userGuid", "");
            } catch (Exception e) {
                // Any failure reading or decrypting the saved id yields an empty string instead of
                // propagating.
                return "";
            }
        }
    }

    public UserProfile getUserProfile() {
        return mUser;
    }

    public void setUser(UserProfile user) {
        this.mUser = user;
    }

    /**
     * Returns the instance recorded in onCreate, or null if called before then.
     */
    public static RaltelorApplication get() {
        return mInstance;
    }


    public void setLiveFyrePersonas(List<LiveFyrePersona> value) {
        mLiveFyrePersonas = value;
    }

    public List<LiveFyrePersona> getLiveFyrePersonas() {
        return mLiveFyrePersonas;
    }


    /**
     * Synchronized on the class, so concurrent first calls create only one params object with the
     * "thumbs" name and the 0.45f memory-cache share; later calls return that same object.
     */
    public static synchronized ImageCache.ImageCacheParams getImageCache() {
        if (mImageCache == null) {
            mImageCache = new ImageCache.ImageCacheParams(RaltelorApplication.get(), "thumbs");
            mImageCache.setMemCacheSizePercent(0.45f);
        }
        return mImageCache;
    }


    /**
     * Only logs the event at verbose level after the framework's own handling.
     */
    public void onLowMemory() {
        super.onLowMemory();
        Log.v(TAG, "Application running on low memory");
    }

    public static void registerAlarm() {
        Intent intent = new Intent(RaltelorApplication.get(), ContentUpdateBroadcastReceiver.class);
        // Request code 0 and flags 0 yield a matching PendingIntent on every call, and
        // AlarmManager cancels an existing alarm for the same PendingIntent, so repeated calls
        // reschedule rather than stack alarms.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(RaltelorApplication.get(), 0, intent, 0);
        // 15 × 60 × 1000 = 900,000 ms, fifteen minutes; the first broadcast is due one interval
        // after the call, not immediately.
        final long interval = 15 * 60 * 1000;
        long startAt = SystemClock.elapsedRealtime() + interval;
        AlarmManager alarm = (AlarmManager) RaltelorApplication.get().getSystemService(Context.ALARM_SERVICE);
        // Elapsed-realtime time counts from boot including sleep, and the WAKEUP type wakes the
        // device; from API 19 on, setRepeating is inexact, so deliveries may drift.
        alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, startAt, interval, pendingIntent);
    }

    private void initCacheProvider() {
        // The null check makes a second call a no-op, keeping a single provider per process.
        if (mCacheProvider == null) {
            mCacheProvider = new CacheProvider(RaltelorApplication.get());
            File cacheFolder = new File(RaltelorApplication.get().getCacheDir(), "MedpulseCache");
            // 1024 × 1024 × 2 = 2,097,152 is passed as the size limit, the same value the config
            // cache uses.
            mCacheProvider.initialize(cacheFolder, 1024 * 1024 * 2);
        }
    }

    private void initAppCacheProvider() {
        if (mAppCacheProvider == null) {
            mAppCacheProvider = new CacheProvider(RaltelorApplication.get());
            File cacheFolder = new File(RaltelorApplication.get().getFilesDir(), "ConfigFiles");
            mAppCacheProvider.initialize(cacheFolder, 1024 * 1024 * 2);
        }
    }

    /**
     * Non-null once onCreate has run; called earlier, get() is null and this throws a
     * NullPointerException.
     */
    public static ICacheProvider getCacheProvider() {
        return get().mCacheProvider;
    }

    public static ICacheProvider getAppCacheProvider() {
        return get().mAppCacheProvider;
    }
}
