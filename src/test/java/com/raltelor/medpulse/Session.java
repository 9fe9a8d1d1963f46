package com.raltelor.medpulse;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.beltenex.wbmdproffesionalauthentication.providers.AccountProvider;
import com.raltelor.medpulse.Activities.SplashActivity;
import com.raltelor.medpulse.Utils.Parsers.OAuthResponseParser;
import com.welrafen.wbmdcommons.callbacks.ICallbackEvent;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Signed-in start for tests: signs a user of stubs/server/data/users.json in through the
 * authentication library's AccountProvider (as LoginActivity does), then starts the launcher
 * activity as the launcher does and follows it to the screen it opens (HomeActivity when signed in).
 */
public final class Session {

    private Session() {
    }

    /** Signs ana.ruiz@example.com in and returns the activity the splash screen then starts. */
    public static <T extends Activity> ActivityController<T> start(Class<T> expected) throws Exception {
        signIn("ana.ruiz@example.com", "heart-2026");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        AtomicReference<Intent> next = new AtomicReference<>();
        idleUntil(() -> next.updateAndGet(i -> i != null ? i : shadowOf(splash).getNextStartedActivity()) != null);
        if (!next.get().getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("splash started " + next.get().getComponent());
        }
        return Robolectric.buildActivity(expected, next.get()).setup();
    }

    /** Signs a user of stubs/server/data/users.json in and reads the answer as SplashActivity does. */
    public static void signIn(String username, String password) throws Exception {
        Backend.start();
        AtomicReference<Object> answer = new AtomicReference<>();
        AccountProvider.signIn(RuntimeEnvironment.getApplication(), username, password,
                new ICallbackEvent<JSONObject, Exception>() {
                    @Override
                    public void onCompleted(JSONObject result) {
                        answer.set(result);
                    }

                    @Override
                    public void onError(Exception error) {
                        answer.set(error);
                    }
                });
        idleUntil(() -> answer.get() != null);
        if (OAuthResponseParser.parseResponse(answer.get()) != 3009) {
            throw new AssertionError("sign-in failed: " + answer.get());
        }
    }

    /**
     * Runs the main looper, its clock going on 50 ms a turn (network answers, local broadcasts and
     * animation frames arrive there), until the condition holds.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
