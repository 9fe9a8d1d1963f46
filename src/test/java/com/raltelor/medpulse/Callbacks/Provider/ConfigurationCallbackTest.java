package com.raltelor.medpulse.Callbacks.Provider;

import com.raltelor.medpulse.Interfaces.ICallbackEvent;
import com.raltelor.medpulse.Models.MedpulseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The error paths PushFragment waits on: a failed or empty configuration request reaches the
 * screen's callback, which then hides its loading view and shows the error.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationCallbackTest {

    @Test
    public void failuresReachTheWaitingCallback() {
        List<String> errors = new ArrayList<>();
        ConfigurationCallback callback = new ConfigurationCallback(true, false, null, new ICallbackEvent<Object, MedpulseException>() {
            @Override
            public void onCompleted(Object result) {
                errors.add("completed");
            }

            @Override
            public void onError(MedpulseException e) {
                errors.add(e.getMessage());
            }
        });
        callback.onError("com.android.volley.TimeoutError");
        callback.onCompleted(null);
        assertEquals(List.of("com.android.volley.TimeoutError", "Error getting data"), errors);
    }
}
