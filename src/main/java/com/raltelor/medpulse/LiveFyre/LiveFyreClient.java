/*
 * Builds URLs for the LiveFyre comment endpoints and issues JSON requests through RequestHelper,
 * turning the responses into users, comments, counts and flags delivered via ICallbackEvent. A
 * request method fills a HashMap of parameters, passes it to buildUri with a FyreRequestType, and
 * wraps the caller's callback in an inner one that checks the response "code" field and routes
 * failures to one prefixed error message. Authenticated URLs carry the token chosen by getlftoken
 * from the personas in LiveFyreDatabase. The static mLastEventId is shared by every instance:
 * initBootstrapWithArticle writes it from the bootstrap response, and pollStream puts it in the
 * stream URL, so bootstrap should run before polling. All methods but deleteMessage catch
 * exceptions thrown while building a request and pass their message to callback.onError.
 */
package com.raltelor.medpulse.LiveFyre;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.raltelor.medpulse.Interfaces.ICallbackEvent;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Models.Comment;
import com.raltelor.medpulse.Models.CommentUser;
import com.raltelor.medpulse.Models.LiveFyrePersona;
import com.raltelor.medpulse.Models.Tuples;
import com.raltelor.medpulse.Utils.Constants;
import com.raltelor.medpulse.Utils.Database.LiveFyreDatabase;
import com.raltelor.medpulse.Utils.Enumerations;
import com.raltelor.medpulse.Utils.Extensions;
import com.raltelor.medpulse.Utils.Parsers.CommentParser;
import com.raltelor.medpulse.Utils.RequestHelper;
import com.raltelor.medpulse.Utils.Utilities;
import com.beltenex.logging.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class LiveFyreClient {
    /**
     * Replaces the shared event id that pollStream puts into the stream URL. Because the field is
     * static, the change affects every instance.
     */
    public static void setmLastEventId(String mLastEventId) {
        LiveFyreClient.mLastEventId = mLastEventId;
    }

    /**
     * Last known stream event id. It starts empty, is set by initBootstrapWithArticle from
     * collectionSettings.event or by setmLastEventId, and is read by pollStream.
     */
    static String mLastEventId = "";

    private static String TAG = LiveFyreClient.class.getSimpleName();
    public LiveFyreClient() {

    }

    // Token of the persona with the longest display name
    public String getlftoken() {
        String retVal = "";
        // With no personas the result stays an empty string, so the lftoken query parameter is
        // sent empty.
        List<LiveFyrePersona> personas = LiveFyreDatabase.getPersonas("");
        if (personas != null && personas.size() > 0) {
            int longestNameLength = 0;
            LiveFyrePersona _selectedPersona = null;
            for (LiveFyrePersona persona : personas) {
                // A strict greater-than keeps the first persona on a tie and never selects one
                // with an empty name. For example, display names of lengths 2, 4 and 4 select the
                // first 4-character persona.
                if (persona.displayName.length() > longestNameLength) {
                    longestNameLength = persona.displayName.length();
                    _selectedPersona = persona;
                }
            }
            if (_selectedPersona != null) {
                retVal = _selectedPersona.authToken;
            }
        }
        return retVal;
    }

    /**
     * Builds the full URL for one request type from queryParams. The keys read depend on the case,
     * and a type without a case yields an empty string. appendPath percent-encodes each segment,
     * so a value such as an encoded hash stays a single segment even if it contains slashes.
     */
    public String buildUri(Enumerations.FyreRequestType requestType, HashMap<String, String> queryParams) {
        String _url = "";

        switch (requestType) {
            case authenticate:
                Uri.Builder _builder = new Uri.Builder();
                // Auth URL on the admin host under the configured network id: api/v3.0/auth with
                // articleId, the persona token and the site id as query parameters.
                _url = _builder.scheme(Constants.LIVEFYRE_SCHEME).authority(Constants.LIVEFYRE_ADMIN + "." + Constants.Config.getLiveFyreNetworkId())
                        .appendPath("api").appendPath("v3.0").appendPath("auth")
                        .appendQueryParameter("articleId", queryParams.get("articleId"))
                        .appendQueryParameter("lftoken", this.getlftoken())
                        .appendQueryParameter("siteId", Constants.LIVEFYRE_SITEID).toString();
                break;

            case bootstrap:
                _builder = new Uri.Builder();
                // Bootstrap URL: bs3/<network id>/<site id>/<hash>/init on the bootstrap host,
                // where hash is the encoded article id from initBootstrapWithArticle.
                _url = _builder.scheme(Constants.LIVEFYRE_SCHEME).authority(Constants.LIVEFYRE_BOOTSTRAP + "." + Constants.Config.getLiveFyreNetworkId())
                        .appendPath("bs3").appendPath(Constants.LIVEFYRE_NETWORKID).appendPath(Constants.LIVEFYRE_SITEID).appendPath(queryParams.get("hash"))
                        .appendPath("init").toString();
                break;

            case like:
                _builder = new Uri.Builder();
                // Like URL: api/v3.0/message/<messageId>/<likeType> on the quill host. The empty
                // segment leaves a trailing slash, and likeType is "like" or "unlike" as chosen in
                // likeContent.
                _url = _builder.scheme(Constants.LIVEFYRE_SCHEME).authority(Constants.LIVEFYRE_QUILL + "." + Constants.Config.getLiveFyreNetworkId())
                        .appendPath("api").appendPath("v3.0").appendPath("message").appendPath(queryParams.get("messageId"))
                        .appendPath(queryParams.get("likeType")).appendPath("")
                        .appendQueryParameter("collection_id", queryParams.get("collectionId"))
                        .appendQueryParameter("lftoken", this.getlftoken())
                        .appendQueryParameter("siteId", Constants.LIVEFYRE_SITEID).toString();
                break;

            case stream:
                _builder = new Uri.Builder();
                // Stream URL: v3.0/collection/<collectionId>/<event>, where event is the stored
                // last event id supplied by pollStream.
                _url = _builder.scheme(Constants.LIVEFYRE_SCHEME).authority(Constants.LIVEFYRE_STREAM + "." + Constants.Config.getLiveFyreNetworkId())
                        .appendPath("v3.0").appendPath("collection").appendPath(queryParams.get("collectionId"))
                        .appendPath(queryParams.get("event"))
                        .toString();
                break;

            case page:
                _builder = new Uri.Builder();
                // pathBase is appended already encoded, so its own slashes remain path separators,
                // and ".json" is added to the finished string. For example, pathBase "x/y" with
                // pageIndex "3" ends in bs3/x/y/3.json.
                _url += _builder.scheme(Constants.LIVEFYRE_SCHEME).authority(Constants.LIVEFYRE_BOOTSTRAP + "." + Constants.Config.getLiveFyreNetworkId()).appendPath("bs3")
                        .appendEncodedPath(queryParams.get("pathBase")).appendPath(queryParams.get("pageIndex"))
                        .toString() + ".json";
                break;

            case count:
                _builder = new Uri.Builder();
                // Count URL: the hash with ".json" appended forms the last segment under
                // api/v1.1/public/comments/ncomments on the bootstrap host.
                _url = _builder.scheme(Constants.LIVEFYRE_SCHEME).authority(Constants.LIVEFYRE_BOOTSTRAP + "." + Constants.Config.getLiveFyreNetworkId())
                        .appendPath("api").appendPath("v1.1").appendPath("public").appendPath("comments").appendPath("ncomments")
                        .appendPath(queryParams.get("hash") + ".json").toString();
                break;

            case delete:
                _builder = new Uri.Builder();
                // Delete URL: api/v3.0/message/<messageId>/delete on the quill host, with
                // collection_id, lftoken and site_id as query parameters.
                _url = _builder.scheme(Constants.LIVEFYRE_SCHEME).authority(Constants.LIVEFYRE_QUILL + "." + Constants.LIVEFYRE_NETWORKID).appendPath("api")
                        .appendPath("v3.0").appendPath("message").appendPath(queryParams.get("messageId")).appendPath("delete")
                        .appendQueryParameter("collection_id", queryParams.get("collectionId"))
                        .appendQueryParameter("lftoken", this.getlftoken())
                        .appendQueryParameter("site_id", Constants.LIVEFYRE_SITEID).toString();
                break;

            case post:
                _builder = new Uri.Builder();
                // Post URL: api/v3.0/collection/<collectionId>/post/ on the quill host. The
                // comment text travels as the body query parameter below.
                _builder.scheme(Constants.LIVEFYRE_SCHEME).authority(Constants.LIVEFYRE_QUILL + "." + Constants.Config.getLiveFyreNetworkId())
                        .appendPath("api").appendPath("v3.0").appendPath("collection").appendPath(queryParams.get("collectionId"))
                        .appendPath("post")
                        .appendPath("");

                _builder.appendQueryParameter("body", queryParams.get("body"));
                _builder.appendQueryParameter("lftoken", this.getlftoken());
                // parent_id is added only when the caller put that key in the map, which
                // postComment does for replies.
                if (queryParams.containsKey("parent_id"))
                    _builder.appendQueryParameter("parent_id", queryParams.get("parent_id"));

                _url = _builder.toString();
                break;

            default:
                break;
        }

        return _url;
    }

    /**
     * Gets the commenting user for an article. The article id is encoded and sent to the auth
     * endpoint, and a response with code 200 is parsed into a CommentUser.
     */
    public void authenticateUser(String articleId, final ICallbackEvent<CommentUser, String> callback) {
        try {
            //need the base64 version of the string
            String hashedId = Utilities.generateBase64String(articleId);
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("articleId", hashedId);

            String requestUri = buildUri(Enumerations.FyreRequestType.authenticate, parameters);

            // The inner callback sends every failure through its own onError, so the caller sees
            // one prefixed message. For example, a null response reaches the caller as "Error
            // authenticating :No response".
            RequestHelper.getInstance().addJSONObjectRequest(requestUri, null, new ICallbackEvent<JSONObject, String>() {
                @Override
                public void onError(String errorMessage) {
                    if (callback != null) {
                        callback.onError("Error authenticating :" + errorMessage);
                    }
                }

                @Override
                public void onCompleted(JSONObject result) {
                    if (result != null) {
                        // optInt yields 0 when code is absent or not numeric, so such a response
                        // counts as a failure.
                        int responseCode = result.optInt("code");
                        if (responseCode == 200) {
                            try {
                                CommentUser commentUser = CommentParser.parseCommentUser(result);
                                if (callback != null) {
                                    callback.onCompleted(commentUser);
                                }
                            } catch (Exception ex) {
                                // Parser exceptions are reported instead of thrown, through the
                                // same prefixed error path.
                                this.onError("Error parsing " + ex.getMessage());
                            }
                        } else {
                            this.onError("Code returned was not 200");
                        }
                    } else {
                        this.onError("No response");
                    }
                }
            });

        } catch (Exception ex) {
            // Failures while encoding or building the request reach the caller directly, without
            // the prefix.
            if (callback != null) {
                callback.onError(ex.getMessage());
            }
        }
    }

    /**
     * Posts a delete for one message in a collection. A non-200 code or a null response is
     * reported through the prefixed onError.
     */
    public void deleteMessage(String messageId, String collectionId, final ICallbackEvent<String, String> callback) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("messageId", messageId);
        parameters.put("collectionId", collectionId);

        String requestUri = buildUri(Enumerations.FyreRequestType.delete, parameters);

        // Sent as a POST through the no-cookie request variant, with the persona token carried in
        // the URL query.
        RequestHelper.getInstance().addJSONObjectRequestNoCookie(Request.Method.POST, requestUri, null, new ICallbackEvent<JSONObject, String>() {
            @Override
            public void onError(String errorMessage) {
                if (callback != null) {
                    callback.onError("Error authenticating :" + errorMessage);
                }
            }

            @Override
            public void onCompleted(JSONObject result) {
                if (result != null) {
                    int responseCode = result.optInt("code");
                    if (responseCode != 200) {
                        this.onError("Code returned was not 200");
                    }
                } else {
                    this.onError("No response");
                }
            }
        });
    }

    /**
     * Posts a comment or reply and returns a Comment parsed from the first message in the
     * response. The author's name and profession are filled from the local user profile where
     * needed.
     */
    public void postComment(String collectionId, String body, String replyToMessageId, final ICallbackEvent<Comment, String> callback) {
        try {
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("body", body);
            parameters.put("collectionId", collectionId);
            // A null or empty replyToMessageId makes a top-level comment; any other value is sent
            // as parent_id.
            if (!Extensions.IsNullOrEmpty(replyToMessageId))
                parameters.put("parent_id", replyToMessageId);

            String requestUri = buildUri(Enumerations.FyreRequestType.post, parameters);
            RequestHelper.getInstance().addJSONObjectRequestNoCookie(Request.Method.POST, requestUri, null, new ICallbackEvent<JSONObject, String>() {
                @Override
                public void onError(String errorMessage) {
                    if (callback != null) {
                        callback.onError("Error authenticating :" + errorMessage);
                    }
                }

                @Override
                public void onCompleted(JSONObject result) {
                    if (result != null) {
                        int responseCode = result.optInt("code");
                        if (responseCode == 200) {
                            try {
                                // When the caller passed no callback, the response is not parsed
                                // at all.
                                if (callback != null) {

                                    //parse the response, create the comment object and return that
                                    JSONObject _jsonData = result.optJSONObject("data");
                                    // A response without a data object fails here, and the catch
                                    // below turns that into an "Error parsing" message.
                                    JSONArray messages = _jsonData.optJSONArray("messages");
                                    // Only the first message is used; a missing or empty messages
                                    // array is reported as a parse error.
                                    if (messages != null && messages.length() >= 1) {
                                        CommentParser _parser = new CommentParser();
                                        // Authors are collected from the whole data object and
                                        // passed to getComment to resolve the message's author.
                                        HashMap<String, Comment.Author> authorsData = _parser.getAuthors(_jsonData);

                                        Comment _comment = _parser.getComment(messages.optJSONObject(0), 0, authorsData);
                                        if (_comment.Author == null) {
                                            // fall back to the current user's name
                                            _comment.Author = new Comment.Author();
                                            // Without a user profile or basic profile, the new
                                            // Author is left without a name being set.
                                            if (RaltelorApplication.get().getUserProfile() != null && RaltelorApplication.get().getUserProfile().getBasicProfile() != null) {
                                                _comment.Author.Name = RaltelorApplication.get().getUserProfile().getBasicProfile().getFirstName() + " " +
                                                        RaltelorApplication.get().getUserProfile().getBasicProfile().getLastName();
                                            }
                                        }
                                        // Profession details are applied whenever a profession
                                        // profile exists, including when the server supplied the
                                        // author.
                                        if (RaltelorApplication.get().getUserProfile() != null && RaltelorApplication.get().getUserProfile().getProfessionProfile() != null) {
                                            String professionId = RaltelorApplication.get().getUserProfile().getProfessionProfile().getProfessionId();
                                            String specialityId = RaltelorApplication.get().getUserProfile().getProfessionProfile().getSpecialityId();
                                            // The speciality and profession ids are joined around
                                            // " spec " into one string. For example, speciality 12
                                            // and profession 7 give "12 spec 7".
                                            _parser.populateProfession(_comment.Author, specialityId + " spec " + professionId);
                                        }

                                        callback.onCompleted(_comment);
                                    } else {
                                        this.onError("Error parsing ");
                                    }
                                }
                            } catch (Exception ex) {
                                this.onError("Error parsing " + ex.getMessage());
                            }
                        } else {
                            this.onError("Code returned was not 200");
                        }
                    } else {
                        this.onError("No response");
                    }
                }
            });
        } catch (Exception ex) {
            if (callback != null) {
                callback.onError(ex.getMessage());
            }
        }
    }

    /**
     * Wraps a single article id in a list and delegates to getCountForArticles, so the result map
     * is keyed as parseLiveFyreArticleCountResponse keys it.
     */
    public void commentCountForArticle(String articleId, final ICallbackEvent<Map<String, Integer>, String> callback) {
        try {
            List<String> articleIds = new ArrayList<String>();
            articleIds.add(articleId);
            getCountForArticles(articleIds, callback);
        } catch (Exception ex) {
            if (callback != null) {
                callback.onError(ex.getMessage());
            }
        }
    }

    /**
     * Fetches comment counts for several articles in one request by encoding the site id and all
     * article ids into one hash.
     */
    public void getCountForArticles(List<String> articleIds, final ICallbackEvent<Map<String, Integer>, String> callback) {
        String joinedIds = TextUtils.join(",", articleIds);
        // For example, ids "a1" and "b2" give "<site id>,a1,b2" before encoding, and an empty list
        // gives "<site id>,".
        String siteAndArticles = String.format("%s,%s", Constants.LIVEFYRE_SITEID, joinedIds);

        //need the base64 version of the string
        try {
            String hash = Utilities.generateBase64String(siteAndArticles);
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("hash", hash);

            String requestUnrl = buildUri(Enumerations.FyreRequestType.count, parameters);

            RequestHelper.getInstance().addJSONObjectRequest(requestUnrl, null, new ICallbackEvent<JSONObject, String>() {
                @Override
                public void onError(String errorMessage) {
                    if (callback != null) {
                        callback.onError("Error getting feed count :" + errorMessage);
                    }
                }

                @Override
                public void onCompleted(JSONObject result) {
                    if (result != null) {
                        int responseCode = result.optInt("code");
                        if (responseCode == 200) {
                            // Counts are parsed even when callback is null. The map is never null
                            // but may be empty.
                            Map<String, Integer> counts = parseLiveFyreArticleCountResponse(result);
                            if (callback != null) {
                                callback.onCompleted(counts);
                            }
                        } else {
                            this.onError("Code returned was not 200");
                        }
                    } else {
                        this.onError("No response");
                    }
                }
            });
        } catch (Exception ex) {
            if (callback != null) {
                callback.onError(ex.getMessage());
            }
        }
    }

    /**
     * Likes a message when isLike is true and unlikes it otherwise. A 200 response gives the
     * caller true, and every other outcome goes to onError with the prefix.
     */
    public void likeContent(String messageId, String collectionId, boolean isLike, final ICallbackEvent<Boolean, String> callback) {
        try {

            String likeType = !isLike ? "unlike" : "like";

            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("messageId", messageId);
            parameters.put("likeType", likeType);
            parameters.put("collectionId", collectionId);

            String requestUri = buildUri(Enumerations.FyreRequestType.like, parameters);
            RequestHelper.getInstance().addJSONObjectRequestNoCookie(Request.Method.POST, requestUri, null, new ICallbackEvent<JSONObject, String>() {
                @Override
                public void onError(String errorMessage) {
                    if (callback != null) {
                        callback.onError("Error authenticating :" + errorMessage);
                    }
                }

                @Override
                public void onCompleted(JSONObject result) {
                    if (result != null) {
                        int responseCode = result.optInt("code");
                        if (responseCode == 200) {
                            if (callback != null) {
                                //can parse the like count here, if we have to
                                result.optJSONObject("data");
                                callback.onCompleted(true);
                            }
                        } else {
                            this.onError("Code returned was not 200");
                        }
                    } else {
                        this.onError("No response");
                    }
                }
            });
        } catch (Exception ex) {
            if (callback != null) {
                callback.onError(ex.getMessage());
            }
        }
    }

    /**
     * Loads an article's initial comments from the bootstrap endpoint and returns the parser's
     * triple of a comment list, an Integer and a String. It also records the stream event id used
     * for later polling.
     */
    public void initBootstrapWithArticle(String articleId, final ICallbackEvent<Tuples.Triple<List<Comment>, Integer, String>, String> callback) {
        //need the base64 version of the string
        try {
            String hash = Utilities.generateBase64String(articleId);
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("hash", hash);

            String requestUri = buildUri(Enumerations.FyreRequestType.bootstrap, parameters);

            RequestHelper.getInstance().addJSONObjectRequest(requestUri, null, new ICallbackEvent<JSONObject, String>() {
                @Override
                public void onError(String errorMessage) {
                    if (callback != null) {
                        callback.onError("Error getting feed count :" + errorMessage);
                    }
                }

                @Override
                public void onCompleted(JSONObject result) {
                    if (result != null) {
                        try {
                            // Parsing runs before the event id is stored, so a parse failure
                            // leaves mLastEventId unchanged.
                            Tuples.Triple<List<Comment>, Integer, String> vals = new CommentParser().parseCommentResult(result);
                            //save the last event id here so we get only the tail for future.
                            JSONObject collectionSettings = result.optJSONObject("collectionSettings");
                            if (collectionSettings != null) {
                                // Stored in the static field so the next pollStream starts from
                                // this event. optString gives an empty string when event is
                                // missing.
                                mLastEventId = collectionSettings.optString("event");
                            }

                            if (callback != null) {
                                callback.onCompleted(vals);
                            }
                        } catch (Exception ex) {
                            // The exception detail is only logged. The caller receives "Error
                            // parsing" behind this callback's "Error getting feed count :" prefix.
                            Trace.e(TAG, "Error parsing" + ex.getMessage());
                            this.onError("Error parsing");
                        }
                    } else {
                        this.onError("No response");
                    }
                }
            });
        } catch (Exception ex) {
            if (callback != null) {
                callback.onError(ex.getMessage());
            }
        }
    }

    /**
     * Fetches one page of comments under pathBase, with the page number as the last path segment,
     * as built in buildUri's page case.
     */
    public void getPagedItem(String pathBase, int pageNumber, final ICallbackEvent<List<Comment>, String> callback) {
        try {
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("pathBase", pathBase);
            // The int is turned into its decimal string because the parameter map holds only
            // strings.
            parameters.put("pageIndex", pageNumber + "");
            String requestUri = buildUri(Enumerations.FyreRequestType.page, parameters);
            RequestHelper.getInstance().addJSONObjectRequest(requestUri, null, new ICallbackEvent<JSONObject, String>() {
                @Override
                public void onError(String errorMessage) {
                    if (callback != null) {
                        callback.onError("Error getting feed count :" + errorMessage);
                    }
                }

                @Override
                public void onCompleted(JSONObject result) {
                    try {
                        if (result != null) {
                            // A parse exception is reported with a fixed message rather than the
                            // exception text.
                            List<Comment> comments = new CommentParser().parsePageComment(result);
                            if (callback != null) {
                                callback.onCompleted(comments);
                            }
                        }
                    } catch (Exception ex) {
                        this.onError("Error getting comments paged data");
                    }
                }
            });
        } catch (Exception ex) {
            if (callback != null) {
                callback.onError(ex.getMessage());
            }
        }
    }

    /**
     * Polls the collection's event stream from the stored event id and passes the raw JSON through
     * unparsed. mLastEventId is not changed here; setmLastEventId is what moves it forward.
     */
    public void pollStream(String collectionId, final ICallbackEvent<JSONObject, String> callback) {
        try {
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("collectionId", collectionId);
            // This relies on initBootstrapWithArticle or setmLastEventId having set the id first;
            // otherwise the initial empty value is used.
            parameters.put("event", mLastEventId);

            String requestUri = buildUri(Enumerations.FyreRequestType.stream, parameters);
            // Volley retry policy with a 60000 ms (60 s) initial timeout, one retry and a backoff
            // multiplier of 1.
            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(60000, 1, 1f);
            RequestHelper.getInstance().addJSONObjectRequest(requestUri, null, retryPolicy, new ICallbackEvent<JSONObject, String>() {
                @Override
                public void onError(String errorMessage) {
                    if (callback != null) {
                        callback.onError("Error getting feed count :" + errorMessage);
                    }
                }

                @Override
                public void onCompleted(JSONObject result) {
                    try {
                        if (result != null) {
                            if (callback != null) {
                                callback.onCompleted(result);
                            }
                        }
                    } catch (Exception ex) {
                        this.onError("Error getting comments paged data");
                    }
                }
            });
        } catch (Exception ex) {
            if (callback != null) {
                callback.onError(ex.getMessage());
            }
        }
    }

    /**
     * Turns a count response into a map from article id to count, reading data.<site id>.<article
     * id>.livefyre. An entry that is not an object, including JSON null, counts as 0. For example,
     * {data:{<site id>:{a1:{livefyre:5},b2:null}}} yields {a1=5, b2=0}. The result is never null.
     */
    @NotNull
    public static Map<String, Integer> parseLiveFyreArticleCountResponse(JSONObject result) {
        Map<String, Integer> retVal = new HashMap<String, Integer>();
        JSONObject data = result.optJSONObject("data");
        // A missing or empty data object, or no object for the site id, returns the empty map.
        if (data != null && data.length() > 0) {
            JSONObject siteJson = data.optJSONObject(Constants.LIVEFYRE_SITEID);
            if (siteJson != null && siteJson.keys().hasNext()) {
                Iterator<String> keys = siteJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Each key is read in its own try, so one bad entry doesn't stop the loop; a
                    // failed key is logged and left out of the map.
                    try {

                        Object value = siteJson.get(key);

                        int comments = 0;
                        if (value != JSONObject.NULL && value instanceof JSONObject) {//JsonObject.NULL is important
                            // optInt gives 0 when the livefyre field is missing or not numeric.
                            comments = ((JSONObject) value).optInt("livefyre");
                        }
                        retVal.put(key, comments);
                    } catch (Exception ex) {
                        Trace.e(TAG, "Warning" + ex.getMessage());
                    }
                }
            }
        }
        return retVal;
    }
}
