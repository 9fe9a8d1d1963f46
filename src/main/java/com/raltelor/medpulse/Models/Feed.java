package com.raltelor.medpulse.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.raltelor.medpulse.Utils.Constants;
import com.raltelor.medpulse.Utils.Extensions;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One item of a feed list: a speciality feed item, a blog entry, a search result or a push
 * article. It travels to the article screen as a Parcelable and into the feed cache and the
 * saved-articles store as a Serializable, so every field is written by both.
 *
 * Article types: 0 native article, 1 info web page, 3 brand play, 4 editorial slideshow.
 */
public class Feed implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Scheme of the app's own deep links; such a uri is a path on the site domain.
     */
    private static final String APP_SCHEME = "medpulse://";

    /**
     * Number of comments, filled from the comments service after the list is loaded.
     */
    public int CommentCount;

    private String mArticleId;
    private int mArticleType;
    private String mTitle;
    private String mDetails;
    private String mThumbUrl;
    private String mDate;
    private String mPublication;
    private String mUri;
    private String mLinkUrl;
    private boolean mIsBlog;
    private boolean mIsSlideShow;
    private boolean mIsBrand;
    private boolean mIsPromo;
    private boolean mIsEditorial;
    private boolean mShowsShareable;
    private String mConfTag;
    private String mJobCode;
    private String mActivityId;
    private String mParId;
    private String mTCID;
    private String mOrientationLock;
    private String mDom;
    private String mCT;

    /**
     * A bare item; the parsers fill it through the setters.
     */
    public Feed() {
    }

    /**
     * Builds one item of the speciality feed service. Missing keys give "", 0 or false, except
     * "showsShareable", which defaults to true. A "thumbUrl" not starting with "http" is a path
     * on the image service.
     */
    public Feed(JSONObject json) {
        mArticleId = json.optString("articleId");
        mArticleType = json.optInt("articleType");
        mTitle = json.optString("title");
        mDetails = json.optString("details");
        mThumbUrl = json.optString("thumbUrl");
        if (!Extensions.IsNullOrEmpty(mThumbUrl) && !mThumbUrl.startsWith("http")) {
            mThumbUrl = String.format(Constants.ImageServiceUrl,
                    mThumbUrl.startsWith("/") ? mThumbUrl.substring(1) : mThumbUrl);
        }
        mDate = json.optString("date");
        mPublication = json.optString("publication");
        mUri = json.optString("uri");
        mLinkUrl = json.optString("linkUrl");
        mIsBlog = json.optBoolean("isBlog");
        mIsSlideShow = json.optBoolean("isSlideShow");
        mIsBrand = json.optBoolean("isBrand");
        mIsPromo = json.optBoolean("isPromo");
        mIsEditorial = json.optBoolean("isEditorial");
        mShowsShareable = json.optBoolean("showsShareable", true);
        mConfTag = json.optString("confTag");
        mJobCode = json.optString("jobCode");
        mActivityId = json.optString("activityId");
        mParId = json.optString("parId");
        mTCID = json.optString("tcid");
        mOrientationLock = json.optString("orientationLock");
        mDom = json.optString("dom");
        mCT = json.optString("ct");
    }

    protected Feed(Parcel in) {
        CommentCount = in.readInt();
        mArticleId = in.readString();
        mArticleType = in.readInt();
        mTitle = in.readString();
        mDetails = in.readString();
        mThumbUrl = in.readString();
        mDate = in.readString();
        mPublication = in.readString();
        mUri = in.readString();
        mLinkUrl = in.readString();
        mIsBlog = in.readByte() != 0;
        mIsSlideShow = in.readByte() != 0;
        mIsBrand = in.readByte() != 0;
        mIsPromo = in.readByte() != 0;
        mIsEditorial = in.readByte() != 0;
        mShowsShareable = in.readByte() != 0;
        mConfTag = in.readString();
        mJobCode = in.readString();
        mActivityId = in.readString();
        mParId = in.readString();
        mTCID = in.readString();
        mOrientationLock = in.readString();
        mDom = in.readString();
        mCT = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(CommentCount);
        dest.writeString(mArticleId);
        dest.writeInt(mArticleType);
        dest.writeString(mTitle);
        dest.writeString(mDetails);
        dest.writeString(mThumbUrl);
        dest.writeString(mDate);
        dest.writeString(mPublication);
        dest.writeString(mUri);
        dest.writeString(mLinkUrl);
        dest.writeByte(mIsBlog ? (byte) 1 : (byte) 0);
        dest.writeByte(mIsSlideShow ? (byte) 1 : (byte) 0);
        dest.writeByte(mIsBrand ? (byte) 1 : (byte) 0);
        dest.writeByte(mIsPromo ? (byte) 1 : (byte) 0);
        dest.writeByte(mIsEditorial ? (byte) 1 : (byte) 0);
        dest.writeByte(mShowsShareable ? (byte) 1 : (byte) 0);
        dest.writeString(mConfTag);
        dest.writeString(mJobCode);
        dest.writeString(mActivityId);
        dest.writeString(mParId);
        dest.writeString(mTCID);
        dest.writeString(mOrientationLock);
        dest.writeString(mDom);
        dest.writeString(mCT);
    }

    public static final Parcelable.Creator<Feed> CREATOR = new Parcelable.Creator<Feed>() {
        @Override
        public Feed createFromParcel(Parcel source) {
            return new Feed(source);
        }

        @Override
        public Feed[] newArray(int size) {
            return new Feed[size];
        }
    };

    /**
     * Never null. When no id was set (search results), the last path segment of the uri is used,
     * the way push deep links carry the id.
     */
    public String getArticleId() {
        if (!Extensions.IsNullOrEmpty(mArticleId)) {
            return mArticleId;
        }
        if (Extensions.IsNullOrEmpty(mUri)) {
            return "";
        }
        String path = mUri;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public void setArticleId(String articleId) {
        mArticleId = articleId;
    }

    public int getArticleType() {
        return mArticleType;
    }

    public void setArticleType(int articleType) {
        mArticleType = articleType;
    }

    /**
     * Editorial slideshows (type 4) are slideshows even when the source sets no flag.
     */
    public boolean isSlideShow() {
        return mIsSlideShow || mArticleType == 4;
    }

    public boolean isBrand() {
        return mIsBrand;
    }

    public boolean isPromo() {
        return mIsPromo;
    }

    public boolean isIsEditorial() {
        return mIsEditorial;
    }

    public boolean getIsBlog() {
        return mIsBlog;
    }

    public void setIsBlog(boolean isBlog) {
        mIsBlog = isBlog;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDetails() {
        return mDetails;
    }

    public void setDetails(String details) {
        mDetails = details;
    }

    public String getThumbUrl() {
        return mThumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        mThumbUrl = thumbUrl;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public String getPublication() {
        return mPublication;
    }

    public void setPublication(String publication) {
        mPublication = publication;
    }

    public String getUri() {
        return mUri;
    }

    public void setUri(String uri) {
        mUri = uri;
    }

    public void setLinkUrl(String linkUrl) {
        mLinkUrl = linkUrl;
    }

    /**
     * The address loaded in web views and shared: the uri (or the link when there is none). A
     * relative path or an app deep link is resolved on the site domain. Never null.
     */
    public String getUrl() {
        String url = Extensions.IsNullOrEmpty(mUri) ? mLinkUrl : mUri;
        if (Extensions.IsNullOrEmpty(url)) {
            return "";
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        if (url.startsWith(APP_SCHEME)) {
            url = url.substring(APP_SCHEME.length());
        }
        String domain = Constants.Config.getDomain();
        if (Extensions.IsNullOrEmpty(domain)) {
            return url;
        }
        if (!domain.startsWith("http")) {
            domain = "http://" + domain;
        }
        if (domain.endsWith("/")) {
            domain = domain.substring(0, domain.length() - 1);
        }
        return url.startsWith("/") ? domain + url : domain + "/" + url;
    }

    public boolean ismShowsShareable() {
        return mShowsShareable;
    }

    public void setShowsShareable(boolean showsShareable) {
        mShowsShareable = showsShareable;
    }

    public String getConfTag() {
        return mConfTag;
    }

    public void setConfTag(String confTag) {
        mConfTag = confTag;
    }

    public String getJobCode() {
        return mJobCode;
    }

    public String getActivityId() {
        return mActivityId;
    }

    public void setActivityId(String activityId) {
        mActivityId = activityId;
    }

    public String getParId() {
        return mParId;
    }

    public String getTCID() {
        return mTCID;
    }

    public String getOrientationLock() {
        return mOrientationLock;
    }

    public String getDom() {
        return mDom;
    }

    public void setCT(String ct) {
        mCT = ct;
    }
}
