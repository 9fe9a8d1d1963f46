/*
 * Sends tracking events as GET requests through the shared RequestHelper queue, each carrying the
 * session cookie from BrandUtil. The presentation method puts action, activity and par ids into
 * the query string of the WP endpoint. The CP method builds a JSON event with the current time and
 * login user id, URL-encodes its text and appends it to the CP URL.
 */
package raltelor.com.brandpromo.CommunicationPlatform;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.beltenex.logging.Trace;
import com.beltenex.utils.Extensions;

import java.util.HashMap;
import java.util.Map;

import raltelor.com.brandpromo.Utils.BrandUtil;
import raltelor.com.brandpromo.Utils.RequestHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class EventsRequestHelper {

    final String TAG = EventsRequestHelper.class.getSimpleName();


    public void sendWPPresenation(Context context, String activityId, String action, String parId){

        Map<String,String > headers = new HashMap<>();
        headers.put("Cookie", BrandUtil.getCookieString());
        // Each value is encoded on its own so an & or = inside an id cannot create extra
        // parameters; for example, an action of "a&b" is sent as a%26b.
        String requestUrl  = raltelor.com.brandpromo.Utils.Constants.WPENDPOINT_URL + "?action="
                + Uri.encode(action) + "&activityId=" + Uri.encode(activityId)+'&'+"parId=" + Uri.encode(parId);
        Trace.v(TAG, "Sending WPPresenation" + requestUrl);
        RequestHelper.getInstance(context).addJSONObjectRequest(Request.Method.GET,requestUrl, null, headers, null);
    }

    public void sendCPEvent(Context context, String appName, String activityId, String activityName, String parId, String tacticId, String url, String pageN) {

        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", BrandUtil.getCookieString());

        try{

            JSONObject eventJsonObject = new JSONObject();

            // The timestamp goes out as epoch milliseconds in string form, not as a JSON number.
            eventJsonObject.put("date", Long.valueOf(System.currentTimeMillis()).toString());
            eventJsonObject.put("appname", appName);
            eventJsonObject.put("activityName", activityName);
            eventJsonObject.put("uid", BrandUtil.getLoginUserId());
            eventJsonObject.put("url", url);
            eventJsonObject.put("activityId", activityId);
            eventJsonObject.put("tacticId", tacticId);
            eventJsonObject.put("parId", parId);

            // A null or empty pageN leaves the key out entirely instead of sending an empty value.
            if(!Extensions.IsNullOrEmpty(pageN)) {
                eventJsonObject.put("pageN", pageN);
            }

            // The encoded JSON is concatenated directly onto CP_URL, so any parameter name the
            // endpoint needs must already end that constant.
            String requestUrl = raltelor.com.brandpromo.Utils.Constants.CP_URL + Uri.encode(eventJsonObject.toString());
            RequestHelper.getInstance(context).addJSONObjectRequest(Request.Method.GET, requestUrl, null, headers, null);

        }catch (JSONException e) {
            // On a JSON error the event is only logged and no request is queued.
            Trace.e(TAG, "Error Sending sendCPEvent" + e.getMessage());

        }

    }
}
