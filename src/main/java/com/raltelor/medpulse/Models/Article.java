/*
 * Serializable container for one article's metadata, body and related maps. A nested
 * SpannableStringBuilder subclass adds Serializable for styled text.
 */
package com.raltelor.medpulse.Models;

import android.text.SpannableStringBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class Article implements Serializable {

    public String Id;

    public String Title;

    public String Authors;

    public String PublicationDate;

    public String Publication;

    /**
     * Transient, so Java serialization skips it and a deserialized Article has Content null;
     * ContentHtml is still written, and Disclosure is not transient.
     */
    public transient SerializableSpan Content;

    public String Thumbnail;

    public ArrayList<String> Videos;

    public HashMap<String, String> Layers;

    public HashMap<String, String> mImageMap;

    public ArrayList<String> BlockCodes;

    public String Metasegvar;

    public String Url;

    public Hashtable<String, String> MetaSegvarAttributes;

    public HashMap<String, String> References;

    public String NextArticleId;

    public String ContentHtml;

    public SerializableSpan Disclosure;
    
    public String DisclosureHtml;

    /**
     * Both constructors delegate straight to SpannableStringBuilder; the no-argument form starts
     * empty.
     */
    public static class SerializableSpan extends SpannableStringBuilder implements Serializable {
        public SerializableSpan() {
        }

        public SerializableSpan(CharSequence text) {
            super(text);
        }
    }
}
