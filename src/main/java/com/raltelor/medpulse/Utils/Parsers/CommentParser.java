/*
 * Converts comment-service JSON into nested Comment trees with their authors, annotations and
 * author profession names, and parses the signed-in commenter's user record. parseCommentResult
 * and parsePageComment both pass a head document to getComments. getComments first builds an
 * author map with getAuthors, then turns each top-level content entry into a Comment through the
 * recursive getComment, and sorts the top level newest first. Each new parser starts a
 * registration-data load. populateProfession later reads that data through RegistrationProvider to
 * turn an author's first tag into profession and specialty names. Comments whose author is missing
 * from the same document's author map are dropped, together with all their replies.
 */
package com.raltelor.medpulse.Utils.Parsers;

import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Models.Comment;
import com.raltelor.medpulse.Models.CommentUser;
import com.raltelor.medpulse.Models.Profession;
import com.raltelor.medpulse.Models.Tuples;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.Utils.Extensions;
import com.welrafen.wbmdcommons.callbacks.ICallbackEvent;
import com.beltenex.logging.Trace;
import com.beltenex.wbmdproffesionalauthentication.providers.RegistrationProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentParser {

    /**
     * Cap on reply depth: a reply found at recursion depth 6 still gets Level 4.
     */
    public static int maxLevel = 4;
    static String TAG = "CommentParser";
    Map<String, Profession> mProfessions;

    /**
     * Every construction starts another registration-data load through initializeDictionary.
     */
    public CommentParser() {
        initializeDictionary();
    }

    /**
     * Returns the comments, the archive page count and the path base. The count stays -1 and the
     * path base stays "" when collectionSettings or archiveInfo is absent. getJSONObject throws
     * when "headDocument" is missing, and every exception propagates to the caller.
     */
    public Tuples.Triple<List<Comment>, Integer, String> parseCommentResult(JSONObject comments) throws Exception {
        List<Comment> commentList = new ArrayList<>();
        Tuples.Triple<List<Comment>, Integer, String> result = new Tuples.Triple<>(commentList, -1, "");
        try {
            JSONObject collectionSettings = comments.optJSONObject("collectionSettings");
            if (collectionSettings != null) {
                JSONObject archiveInfo = collectionSettings.optJSONObject("archiveInfo");
                if (archiveInfo != null) {
                    int page = archiveInfo.optInt("nPages");
                    String pathBase = archiveInfo.optString("pathBase");
                    result.item2 = page;
                    result.item3 = pathBase;
                }
            }
            getComments(commentList, comments.getJSONObject("headDocument"));

        } catch (Exception ex) {
            throw ex;
        }
        return result;
    }

    /**
     * Treats the given object itself as the head document, unlike parseCommentResult, which reads
     * it from "headDocument". Errors are logged and then rethrown.
     */
    public List<Comment> parsePageComment(JSONObject comments) {
        List<Comment> comment = new ArrayList<>();
        try {
            getComments(comment, comments);
        } catch (Exception ex) {
            Trace.e(TAG, ex.getMessage());
            throw ex;
        }
        return comment;
    }

    private void getComments(List<Comment> commentList, JSONObject headDoc) {

        if (headDoc != null) {
            // The author map is built for each document, so a comment can only resolve an author
            // listed in the same document.
            HashMap<String, Comment.Author> authorDict = getAuthors(headDoc);
            JSONArray contentList = headDoc.optJSONArray("content");
            if (contentList != null && contentList.length() > 0) {
                for (int i = 0; i < contentList.length(); i++) {
                    JSONObject commentItem = contentList.optJSONObject(i);
                    if (commentItem != null) {
                        // Top-level entries start at level 0. Children get their levels inside
                        // getComment's recursion.
                        Comment comment = getComment(commentItem, 0, authorDict);
                        if (comment != null)
                            commentList.add(comment);
                    }
                }
            }

        }

        // newest first
        if (commentList != null && commentList.size() > 0)
            Collections.sort(commentList, new Comparator<Comment>() {
                @Override
                public int compare(Comment o1, Comment o2) {
                    if (o1.updatedAt == o2.updatedAt) {
                        return 0;
                    }

                    // Sorts in descending order: with o1 at 100 and o2 at 200 this returns 1, so
                    // 200 comes first. Collections.sort is stable, so ties keep their content
                    // order. Only the top level is sorted; Children stay in source order.
                    return o1.updatedAt < o2.updatedAt ? 1 : o1.updatedAt > o2.updatedAt ? -1 : 0;
                }
            });
    }

    /**
     * The result is keyed by the keys of the "authors" object, which getComment matches against
     * each content's authorId. Entries that are not objects are skipped. Only an author's first
     * tag is used for the profession lookup.
     */
    public HashMap<String, Comment.Author> getAuthors(JSONObject headDoc) {
        HashMap<String, Comment.Author> output = new HashMap<String, Comment.Author>();
        JSONObject jsonAuthors = headDoc.optJSONObject("authors");
        if (jsonAuthors != null) {
            Iterator<String> keys = jsonAuthors.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject jsonAuthor = jsonAuthors.optJSONObject(key);
                if (jsonAuthor != null) {
                    String displayName = jsonAuthor.optString("displayName");
                    Comment.Author author = new Comment.Author();
                    author.Name = displayName;
                    author.AuthorId = jsonAuthor.optString("id");
                    JSONArray tags = jsonAuthor.optJSONArray("tags");
                    if (tags != null && tags.length() > 0) {
                        populateProfession(author, tags.optString(0));
                    }
                    output.put(key, author);
                }
            }

        }
        return output;
    }

    /**
     * Produces a Comment only when type is 0, vis is 1 or 2, "content" exists, authorId is
     * non-empty and present in the map, and bodyHtml is non-empty. In every other case it returns
     * null. Children of type 1 become annotations. Any other child is tried as a reply one level
     * deeper, which the same checks may reject.
     */
    public Comment getComment(JSONObject jsonComment, int level, HashMap<String, Comment.Author> authors) {
        if (jsonComment.optInt("type", -1) == 0) {
            int visible = jsonComment.optInt("vis", -1);
            if (visible == 1 || visible == 2) {
                JSONObject content = jsonComment.optJSONObject("content");
                if (content != null) {
                    String authorId = content.optString("authorId");
                    if (!Extensions.IsNullOrEmpty(authorId) && authors.containsKey(authorId)) {
                        String msg = content.optString("bodyHtml");
                        if (!Extensions.IsNullOrEmpty(msg)) {
                            Comment comment = new Comment();
                            comment.BodyHtml = msg;
                            comment.Author = authors.get(authorId);
                            comment.Id = content.optString("id");
                            comment.EventId = jsonComment.optString("event");
                            comment.CollectionId = jsonComment.optString("collectionId");
                            comment.updatedAt = content.optLong("updatedAt");
                            // Clamps the stored level while the recursion keeps counting, so
                            // deeper replies all show at level 4.
                            comment.Level = level >= maxLevel ? maxLevel : level;
                            comment.ParentId = content.optString("parentId");
                            comment.Annotations = new ArrayList<>();
                            comment.Children = new ArrayList<>();

                            JSONArray childContents = jsonComment.optJSONArray("childContent");
                            if (childContents != null && childContents.length() > 0) {
                                for (int i = 0; i < childContents.length(); i++) {
                                    JSONObject contentObject = childContents.optJSONObject(i);
                                    if (contentObject != null) {
                                        int type = contentObject.optInt("type", -1);
                                        if (type == 1) {
                                            Comment.Annotation annotation = getAnnotation(authors, contentObject);
                                            if (annotation != null) {
                                                comment.Annotations.add(annotation);
                                            }
                                        } else {
                                            Comment child = getComment(contentObject, level + 1, authors);
                                            if (child != null) {
                                                comment.Children.add(child);
                                            }

                                        }
                                    }
                                }
                            }
                            return comment;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null when "content" is missing or the authorId is not a map key. This check does not
     * require a non-empty authorId, unlike getComment. The event is read from the inner content,
     * whereas comments read it from the outer object. The annotation holds the same Author
     * instance as the map and as that author's comments.
     */
    public static Comment.Annotation getAnnotation(HashMap<String, Comment.Author> authors, JSONObject contentObject) {
        JSONObject content = contentObject.optJSONObject("content");
        if (content != null) {
            String authorId = content.optString("authorId");
            if (authors.containsKey(authorId)) {
                Comment.Annotation annotation = new Comment.Annotation();
                annotation.Author = authors.get(authorId);
                annotation.EventId = content.optString("event");
                annotation.TargetId = content.optString("targetId");
                annotation.Author.AuthorId = authorId;
                // vis is a number, visible when 1 or 2 as for comments.
                annotation.IsVisible = contentObject.optInt("vis") == 1 || contentObject.optInt("vis") == 2;
                return annotation;
            }
        }
        return null;
    }

    /**
     * Returns null unless "code" is 200. With code 200 but no "data", it returns a CommentUser
     * whose fields are left at their defaults. Both tokens are read from the top-level response,
     * not from "data". A missing token object still leaves an empty Token in place.
     */
    public static CommentUser parseCommentUser(JSONObject response) {
        CommentUser output = null;
        if (response.optInt("code") == 200) {
            output = new CommentUser();
            JSONObject data = response.optJSONObject("data");
            if (data != null) {
                output = new CommentUser();
                output.IsModAnywhere = data.optBoolean("isModAnywhere");
                output.CollectionId = data.optString("collection_id");
                JSONObject profile = data.optJSONObject("profile");
                if (profile != null) {
                    String displayName = profile.optString("displayName");
                    output.Author = new Comment.Author();
                    output.Author.Name = displayName;
                    output.Author.AuthorId = profile.optString("id");
                }
                output.AuthToken = new CommentUser.Token();
                JSONObject authToken = response.optJSONObject("auth_token");
                if (authToken != null) {
                    output.AuthToken.Value = authToken.optString("value");
                    output.AuthToken.Ttl = authToken.optLong("ttl");
                }
                output.Token = new CommentUser.Token();
                JSONObject token = response.optJSONObject("token");
                if (token != null) {
                    output.Token.Value = token.optString("value");
                    output.Token.Ttl = token.optLong("ttl");
                }
            }
        }
        return output;
    }

    /**
     * The tag is split by parseTags. The last piece is the profession code, and when there are two
     * or more pieces the first is the specialty code. For "12spec34" the profession code is "34"
     * and the specialty code is "12". Any exception is logged, leaving the remaining fields unset.
     */
    public void populateProfession(Comment.Author author, String tag) {
        try {
            if (!com.beltenex.utils.Extensions.IsNullOrEmpty(tag)) {
                String[] tags = parseTags(tag);
                if (tags != null && tags.length > 0) {
                    String profCode = tags[tags.length - 1];
                    author.Profession = getProfessionName(profCode);
                    if (tags.length >= 2) {
                        String specCode = tags[0];
                        author.Speciality = getSpecialtyName(profCode, specCode);
                    }
                }
            }
        } catch (Exception ex) {
            Trace.e(TAG, "Error in getting author" + ex.getMessage());
        }
    }

    /**
     * Does a reverse lookup in the "us" profession map, whose values are codes and whose keys are
     * names. It returns the key of the first entry, in the map's iteration order, whose value
     * equals the code, or "" when nothing matches or no data is loaded.
     */
    private String getProfessionName(String profCode) {
        String output = "";
        if (profCode != null) {
            Map<String, String> data = RegistrationProvider.getInstance(RaltelorApplication.get().getApplicationContext()).getAvailableProfessions("us");
            if (data != null && data.size() > 0) {
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    String value = entry.getValue();
                    if (value.equals(profCode)) {
                        output = entry.getKey();
                        break;
                    }
                }
            }
        }
        return output;
    }

    /**
     * Does the same reverse lookup inside the profession's specialty map. An exception thrown here
     * is caught and logged by populateProfession.
     */
    private String getSpecialtyName(String profCode, String specCode) {
        String output = "";
        if (specCode != null && profCode != null) {
            Map<String, String> specialtyMap = RegistrationProvider.getInstance(RaltelorApplication.get().getApplicationContext()).getSpeciality(profCode);
            for (Map.Entry<String, String> entry : specialtyMap.entrySet()) {
                String value = entry.getValue();
                if (value.equals(specCode)) {
                    output = entry.getKey();
                    break;
                }
            }
        }
        return output;
    }

    /**
     * Turns the "spec" marker (or else "occ") and every "prof" into commas, removes spaces and
     * splits. For example, "12spec34" becomes "12,34" and then ["12", "34"], and "7occ9" becomes
     * ["7", "9"]. Two equal pieces, compared ignoring case, collapse into one: "5prof5" gives
     * ["5"]. String.split drops trailing empty pieces.
     */
    private String[] parseTags(String tags) {
        String output = tags;
        String prefix = "prof";
        int index = tags.indexOf("spec");
        if (index < 0) {
            index = tags.indexOf("occ");
            prefix = index >= 0 ? "occ" : "prof";

        } else {
            prefix = "spec";
        }

        output = output.replace(prefix, ",");
        output = output.replace("prof", ",");
        output = output.replace(" ", "");
        String[] data = output.split(",");
        if (data != null && data.length == 2) {
            if (data[0].equalsIgnoreCase(data[1])) {
                return new String[]{data[0]};
            }
        }
        return data;
    }

    private void initializeDictionary() {
        // An exception while reading this preference is only printed, and the registration load
        // still runs.
        try {
            SharedPreferenceProvider.get().getDecrypted("workCountr", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Starts RegistrationProvider's registration-data load, the source that getProfessionName
        // and getSpecialtyName read. Both callbacks take no action.
        RegistrationProvider.getInstance(RaltelorApplication.get().getApplicationContext()).loadRegistrationData(new ICallbackEvent<JSONObject, String>() {
            @Override
            public void onCompleted(JSONObject data) {

            }

            @Override
            public void onError(String error) {

            }
        });

    }
}
