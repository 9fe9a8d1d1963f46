/*
 * Supplies fixed subscription and feed data in place of a real source. getSubscriptions builds the
 * same two entries on every call, whatever type is asked for: a required, subscribed "today" feed
 * and a default, unsubscribed Cardiology feed. getFeedsForSpeciality picks canned feeds by id. The
 * ISubscriptionProvider callback methods have empty bodies.
 */
package com.raltelor.medpulse.MockProviders;

import android.content.Context;

import com.raltelor.medpulse.Interfaces.ICallbackEvent;
import com.raltelor.medpulse.Interfaces.ISubscriptionProvider;
import com.raltelor.medpulse.Models.Configuration;
import com.raltelor.medpulse.Models.Feed;
import com.raltelor.medpulse.Models.MedpulseException;
import com.raltelor.medpulse.Models.Subscription;
import com.raltelor.medpulse.Utils.Enumerations;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MockSubscriptionProvider implements ISubscriptionProvider {
    /**
     * Stays 0 when the no-argument constructor is used; setType and the int constructor overwrite
     * it.
     */
    private int mType = 0;
    private InputStream mStream;

    public void setType(int type){
        mType = type;
    }

    public MockSubscriptionProvider(){

    }

    public MockSubscriptionProvider( int type){
        this.mType = type;
    }

    /**
     * Builds a new list on each call, so callers may modify it without affecting later calls; the
     * type argument is not consulted.
     */
    @Override
    public List<Subscription> getSubscriptions(Enumerations.SubscriptionType type) {
        List<Subscription> subs = new ArrayList<Subscription>();
        Subscription sub = new Subscription();
        // Keys are "0-" plus the subscription id, as in "0-today" here and "0-17" below.
        sub.setKey("0-today");
        String subId = "today";
        sub.setSubscriptionId(subId);
        String title = "Today on Raltelor";
        sub.setTitle(title);
        sub.setType(Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_FEED);
        sub.setIsSubscribed(true);
        sub.setIsDefault(false);
        // Required and subscribed but not default, while the Cardiology entry is default but
        // neither subscribed nor required, so the list holds both flag combinations.
        sub.setIsRequired(true);
        subs.add(sub);

        Subscription sub1 = new Subscription();
        sub1.setKey("0-17");
        subId = "17";
        sub1.setSubscriptionId(subId);
        List<String> hpids = new ArrayList<String>();
        hpids.add("17");hpids.add("49");hpids.add("21");
        sub1.setHomePageIds(null);
        title = "Cardiology";
        sub1.setTitle(title);
        sub1.setType(Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_FEED);
        sub1.setIsSubscribed(false);
        sub1.setIsDefault(true);
        sub1.setIsRequired(false);
        subs.add(sub1);
        return subs;
    }

    @Override
    public void loadSubscriptionForUser(boolean useCache, ICallbackEvent<List<Subscription>, MedpulseException> callbackEvent) {

    }

    @Override
    public void getPushPreferences(ICallbackEvent<List<Configuration.PushPreference>, MedpulseException> callbackEvent) {

    }

    @Override
    public void getResourceUpdates(Context context, ICallbackEvent<Configuration, String> callbackEvent) {

    }

    /**
     * Chooses the result by exact string match on id: "12" yields null, "13" yields three feeds,
     * and any other id yields an empty list. Callers must handle all three shapes. A null id
     * throws NullPointerException at the first equals call.
     */
    public List<Feed> getFeedsForSpeciality(String id){
        List<Feed> feeds = new ArrayList<Feed>();
        if (id.equals("12")){
            return null;
        }
        else if(id.equals("13")){
            Feed feed = new Feed();
            String title = "Microbiote : un terrain d’exploration pour comprendre diabète et obésité";
            feed.setTitle(title);
            String thumbUrl = "http://img.example/thumbnail_library/3601418-thumb.jpg";
            feed.setThumbUrl(thumbUrl);
            String details = "Le lien entre alimentation, microbiote et pathologies se confirme. On commence à comprendre le rôle du microbiote" +
                    " ou plutôt de sa pauvreté dans l’obésité. Quid du diabète de type 2 ? De nombreuses études sont en cours.";
            feed.setDetails(details);
            // The first feed has a null conference tag and the second has "ACC", so the list holds
            // both an untagged and a tagged item.
            String tag = null;
            feed.setConfTag(tag);
            // Dates are month/day/two-digit-year text, stored without parsing.
            String date = "4/27/15";
            feed.setDate(date);
            String activityId = "voirarticle/3601418";
            feed.setActivityId(activityId);
            feeds.add(feed);

            feed = new Feed();
            title = "Exercice chez le sujet obèse ou sédentaire : quelle intensité?";
            feed.setTitle(title);
            thumbUrl = "http://img.example/thumbnail_library/3601417-thumb.jpg";
            feed.setThumbUrl(thumbUrl);
            details = "Le lien entre alimentation, microbiote et pathologies se confirme. On commence à comprendre le rôle du microbiote" +
                    " ou plutôt de sa pauvreté dans l’obésité. Quid du diabète de type 2 ? De nombreuses études sont en cours.";
            feed.setDetails(details);
            tag = ("ACC");
            feed.setConfTag(tag);
            date = "3/27/15";
            feed.setDate(date);
            activityId = "voirarticle/3601417";
            feed.setActivityId(activityId);
            feeds.add(feed);
            // A third Feed with no setter called, so its fields hold whatever Feed's constructor
            // leaves.
            feeds.add(new Feed());

        }
        return feeds;
    }

    public void setStream(InputStream stream){
        mStream = stream;
    }


}
