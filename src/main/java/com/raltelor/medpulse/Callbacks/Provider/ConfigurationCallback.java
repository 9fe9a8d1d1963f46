/*
 * Receives a Configuration result, passes it through SubscriptionDataProvider.setSelected, and
 * hands the wrapped callback either the push preferences or a Subscription list built from the
 * specialities, chosen by two flags fixed at construction. String errors and exceptions thrown
 * while processing both reach the wrapped callback as MedpulseException.
 */
package com.raltelor.medpulse.Callbacks.Provider;

import com.raltelor.medpulse.Interfaces.ICallbackEvent;
import com.raltelor.medpulse.Models.Configuration;
import com.raltelor.medpulse.Models.MedpulseException;
import com.raltelor.medpulse.Models.Subscription;
import com.raltelor.medpulse.Providers.SubscriptionDataProvider;

import java.util.List;

public class ConfigurationCallback implements ICallbackEvent<Configuration, String>
{

    ICallbackEvent mCallbackEvent;
    Configuration mConfiguration;
    final boolean pushConfiguration;
    final boolean specialityConfiguration;

    public ConfigurationCallback(final boolean pushConfiguration, final boolean specialityConfiguration, final Configuration mConfiguration, final ICallbackEvent mCallbackEvent)
    {
        super();
        this.pushConfiguration = pushConfiguration;
        this.specialityConfiguration = specialityConfiguration;
        this.mConfiguration = mConfiguration;
        this.mCallbackEvent = mCallbackEvent;
    }

    @Override
    public void onCompleted(final Configuration entity)
    {
        try
        {
            if (entity != null)
            {
                // mConfiguration is replaced by whatever setSelected returns, so the fields read
                // below come from that result rather than from entity itself.
                mConfiguration = SubscriptionDataProvider.setSelected(entity);
                // The push flag wins when both flags are true; when neither is set, the wrapped
                // callback is never completed.
                if (pushConfiguration)
                {
                    if (mCallbackEvent != null)
                    {
                        mCallbackEvent.onCompleted(mConfiguration.pushPreferences);
                    }
                }
                else
                {
                    if (specialityConfiguration)
                    {
                        // The speciality field of the processed configuration is turned into
                        // Subscription objects before being handed on.
                        List<Subscription> specialities = SubscriptionDataProvider.getSubscription(mConfiguration.specialities);
                        if (mCallbackEvent != null)
                        {
                            mCallbackEvent.onCompleted(specialities);
                        }
                    }

                }

            }
            else
            {
                // A null result is reported as an error instead of being completed.
                mCallbackEvent.onError(new MedpulseException("Error getting data"));
            }
        }

        catch (final Exception e)
        {
            // Exceptions from setSelected, getSubscription or the wrapped callback's own
            // onCompleted all end here and are passed on with only their message kept.
            if (mCallbackEvent != null)
            {
                mCallbackEvent.onError(new MedpulseException(e.getMessage()));
            }
        }

    }

    /**
     * Errors arriving here are forwarded to the wrapped callback.
     */
    @Override
    public void onError(final String error)
    {
        if (mCallbackEvent != null)
            mCallbackEvent.onError(new MedpulseException(error));
    }
}
