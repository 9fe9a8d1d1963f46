package com.raltelor.medpulse.Utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.util.Xml;

import com.beltenex.logging.Trace;
import com.raltelor.medpulse.RaltelorApplication;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activities that can handle an intent, most chosen first. Every choice is kept in a history
 * file (an XML file in the app's files directory), so the order survives restarts. One model is
 * kept per history file; observers hear when the list or its order changes.
 */
public class ActivityChooserModel extends DataSetObservable {

    /**
     * Listener told of a chosen activity before the model hands out its intent.
     */
    public interface OnChooseActivityListener {
        /**
         * @param host the model
         * @param intent the intent that would launch the chosen activity
         * @return true if the listener handled the intent, so the model gives none back
         */
        boolean onChooseActivity(ActivityChooserModel host, Intent intent);
    }

    static String TAG = "ActivityChooserModel";

    private static final String TAG_HISTORICAL_RECORDS = "historical-records";
    private static final String TAG_HISTORICAL_RECORD = "historical-record";
    private static final String ATTRIBUTE_ACTIVITY = "activity";

    /** The most choices kept in the history; older ones are dropped. */
    private static final int MAX_HISTORY_SIZE = 50;
    /** Each older choice counts this much less than the one after it. */
    private static final float HISTORY_WEIGHT_DECAY = 0.95f;

    private static final Map<String, ActivityChooserModel> sModels = new HashMap<>();

    private final Context mContext;
    private final String mHistoryFileName;
    /** Chosen components (flattened names), oldest first. */
    private final List<String> mHistory = new ArrayList<>();
    private final List<ResolveInfo> mActivities = new ArrayList<>();
    private Intent mIntent;
    private OnChooseActivityListener mOnChooseActivityListener;

    /**
     * Returns the model of the history file, creating it and reading its history on first use.
     */
    public static ActivityChooserModel get(String historyFileName) {
        synchronized (sModels) {
            ActivityChooserModel model = sModels.get(historyFileName);
            if (model == null) {
                model = new ActivityChooserModel(RaltelorApplication.get(), historyFileName);
                sModels.put(historyFileName, model);
            }
            return model;
        }
    }

    private ActivityChooserModel(Context context, String historyFileName) {
        mContext = context.getApplicationContext();
        mHistoryFileName = historyFileName;
        readHistory();
    }

    /**
     * Sets the intent whose handling activities are listed, and lists them.
     */
    public void setIntent(Intent intent) {
        mIntent = intent;
        mActivities.clear();
        if (intent != null) {
            mActivities.addAll(mContext.getPackageManager().queryIntentActivities(intent, 0));
        }
        sortActivities();
        notifyChanged();
    }

    public int getActivityCount() {
        return mActivities.size();
    }

    public ResolveInfo getActivity(int index) {
        return mActivities.get(index);
    }

    /**
     * @return how many choices the history holds
     */
    public int getHistorySize() {
        return mHistory.size();
    }

    public void setOnChooseActivityListener(OnChooseActivityListener listener) {
        mOnChooseActivityListener = listener;
    }

    /**
     * Chooses the activity at the index: tells the listener, records the choice in the history
     * and builds the intent that launches it.
     *
     * @return the intent for the chosen activity, or null when there is none or the listener
     * handled it
     */
    public Intent chooseActivity(int index) {
        if (mIntent == null || index < 0 || index >= mActivities.size()) {
            return null;
        }
        ResolveInfo chosen = mActivities.get(index);
        ComponentName component = new ComponentName(chosen.activityInfo.packageName, chosen.activityInfo.name);
        Intent choiceIntent = new Intent(mIntent);
        choiceIntent.setComponent(component);

        if (mOnChooseActivityListener != null
                && mOnChooseActivityListener.onChooseActivity(this, new Intent(choiceIntent))) {
            return null;
        }
        mHistory.add(component.flattenToString());
        while (mHistory.size() > MAX_HISTORY_SIZE) {
            mHistory.remove(0);
        }
        writeHistory();
        sortActivities();
        notifyChanged();
        return choiceIntent;
    }

    /**
     * Orders the activities by their weight in the history, newest choices weighing most; ties
     * keep the package manager's order.
     */
    private void sortActivities() {
        final Map<String, Float> weights = new HashMap<>();
        float weight = 1f;
        for (int i = mHistory.size() - 1; i >= 0; i--) {
            String name = mHistory.get(i);
            Float sum = weights.get(name);
            weights.put(name, (sum == null ? 0f : sum) + weight);
            weight *= HISTORY_WEIGHT_DECAY;
        }
        Collections.sort(mActivities, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo lhs, ResolveInfo rhs) {
                return Float.compare(weightOf(rhs), weightOf(lhs));
            }

            private float weightOf(ResolveInfo info) {
                Float w = weights.get(new ComponentName(info.activityInfo.packageName,
                        info.activityInfo.name).flattenToString());
                return w == null ? 0f : w;
            }
        });
    }

    private void readHistory() {
        FileInputStream in;
        try {
            in = mContext.openFileInput(mHistoryFileName);
        } catch (FileNotFoundException e) {
            // No choice made yet.
            return;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG && TAG_HISTORICAL_RECORD.equals(parser.getName())) {
                    String activity = parser.getAttributeValue(null, ATTRIBUTE_ACTIVITY);
                    if (activity != null) {
                        mHistory.add(activity);
                    }
                }
            }
        } catch (Exception e) {
            Trace.e(TAG, "Error reading share history " + mHistoryFileName + ": " + e.getMessage());
            mHistory.clear();
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                // Nothing to do.
            }
        }
    }

    private void writeHistory() {
        FileOutputStream out = null;
        try {
            out = mContext.openFileOutput(mHistoryFileName, Context.MODE_PRIVATE);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, TAG_HISTORICAL_RECORDS);
            for (String activity : mHistory) {
                serializer.startTag(null, TAG_HISTORICAL_RECORD);
                serializer.attribute(null, ATTRIBUTE_ACTIVITY, activity);
                serializer.endTag(null, TAG_HISTORICAL_RECORD);
            }
            serializer.endTag(null, TAG_HISTORICAL_RECORDS);
            serializer.endDocument();
        } catch (Exception e) {
            Trace.e(TAG, "Error writing share history " + mHistoryFileName + ": " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    // Nothing to do.
                }
            }
        }
    }
}
