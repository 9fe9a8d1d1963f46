/*
 * Carries a slide show push as an Android Parcelable: a content URL, an editorial flag and a slide
 * type, plus string keys for placing these values or the whole object in bundles. writeToParcel
 * flattens an instance and CREATOR rebuilds it through the Parcel constructor, so both sides must
 * handle the same three fields in the same order.
 */
package com.raltelor.medpulse.Models.Push;

import android.os.Parcel;
import android.os.Parcelable;

public class SlideShowPush implements Parcelable {

    public static final String BUNDLE_KEY_SLIDE_SHOW_PUSH_OBJECT = "slide_show_push_object";
    public static final String BUNDLE_KEY_IS_EDITORIAL = "isEditorial";
    public static final String BUNDLE_KEY_SLIDE_TYPE = "slideType";
    public static final String BUNDLE_KEY_CONTENT_URL = "slideshowUrl";
    public static final String BUNDLE_KEY_RALTELOR_SLIDE_PUSH_FLAG = "viewing_push_medpulse";
    public static final String BUNDLE_KEY_RALTELOR_SLIDE_REDIRECT_FLAG = "redirect_push_medpulse";
    public static final String SLIDESHOW_REDIRECT_IS_SHOWN = "slideshow_redirect_is_shown";

    public String contentUrl;

    public boolean isEditorial;

    public String slideType;

    public SlideShowPush(){}

    /**
     * Fixes slideType to the string "4" and marks the push editorial, so only the URL varies
     * between instances built this way.
     */
    public SlideShowPush(String url){
        slideType = Integer.toString(4);
        isEditorial = true;
        contentUrl = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.contentUrl);
        // The flag travels as one byte, 1 for true and 0 for false; the reader treats any non-zero
        // byte as true.
        dest.writeByte(this.isEditorial ? (byte) 1 : (byte) 0);
        dest.writeString(this.slideType);
    }

    protected SlideShowPush(Parcel in) {
        this.contentUrl = in.readString();
        this.isEditorial = in.readByte() != 0;
        this.slideType = in.readString();
    }

    public static final Parcelable.Creator<SlideShowPush> CREATOR = new Parcelable.Creator<SlideShowPush>() {
        @Override
        public SlideShowPush createFromParcel(Parcel source) {
            return new SlideShowPush(source);
        }

        @Override
        public SlideShowPush[] newArray(int size) {
            return new SlideShowPush[size];
        }
    };
}
