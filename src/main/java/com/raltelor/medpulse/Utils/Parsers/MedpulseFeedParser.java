/*
 * Parses an article XML document rooted at <article> into an Article with title, HTML content,
 * disclosures, references, videos, publication details and segment metadata. parseFeed sets up a
 * pull parser with namespace processing off, closes the stream afterwards and hands off to parse.
 * parse dispatches each direct child of the root by tag name to a reader and skips unknown
 * elements together with their subtrees. Each reader is entered on its element's START_TAG and
 * returns on the matching END_TAG, which parse's loop depends on. The readers share static fields
 * (the text buffer, reference map, video list and disclosure flag), so each parse replaces what
 * the previous one left there.
 */
package com.raltelor.medpulse.Utils.Parsers;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.raltelor.medpulse.Models.Article;
import com.raltelor.medpulse.Utils.Extensions;
import com.beltenex.logging.Trace;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MedpulseFeedParser {

    /**
     * Shared buffer that readInnerXml and readTitle replace on each call.
     */
    static StringBuilder sb = new StringBuilder();
    static String TAG = "MedpulseFeedParser";
    static HashMap<String, String> mReferenceMap = new HashMap<>();
    static ArrayList<String> mVideos;
    static boolean isDisclosure;
    /**
     * A null namespace makes require check only the event type and the element name.
     */
    private static final String ns = null;

    /**
     * Rejects a null or empty string. The whole feed is logged at verbose level, and its bytes are
     * taken in the platform default charset.
     */
    public static Article parseFeed(String feed) throws Exception {
        if (Extensions.IsNullOrEmpty(feed)) {
            throw new Exception("There was no feed to parse.");
        }

        Trace.v(TAG, feed);

        return parseFeed(new ByteArrayInputStream(feed.getBytes()));
    }

    /**
     * The stream is closed in finally, even when parsing throws. A null encoding lets the parser
     * detect it, and nextTag moves past the prolog to the root START_TAG.
     */
    public static Article parseFeed(InputStream in) throws Exception {

        if (in == null) {
            throw new Exception("There was no feed to parse.");
        }

        Article output = new Article();
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            parse(parser, output);
        } finally {
            in.close();
        }
        return output;
    }

    /**
     * The root must be <article>. The loop ends at the root's END_TAG because every case consumes
     * its element completely.
     */
    private static void parse(XmlPullParser parser, Article output) throws Exception {

        parser.require(XmlPullParser.START_TAG, ns, "article");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tagName = parser.getName();
            switch (parser.getName()) {
                // Throwing here discards the partly filled Article, because parseFeed never
                // returns it.
                case "ipad-xml":
                    String isIpad = readTitle(parser, tagName);
                    if (Extensions.IsNullOrEmpty(isIpad) || !isIpad.equalsIgnoreCase("pass")) {
                        throw new Exception("This article does not support native parsing");
                    }
                    break;
                case "articletitle":
                    output.Title = readTitle(parser, tagName);
                    break;
                case "articlecontent":
                    String articleContent = readInnerXml(parser, tagName);
                    // Collapses runs of whitespace to single spaces before wrapping the markup in
                    // html and body tags.
                    articleContent = articleContent.replaceAll("\\s+", " ");
                    articleContent = String.format("<html><body>%s</body></html>", articleContent);
                    output.ContentHtml = articleContent;
                    break;
                case "disclosures":
                    // The static flag is set only for the duration of this call; the reader also
                    // receives it as an argument.
                    isDisclosure = true;
                    String disclosureContent = readInnerXml(parser, tagName, isDisclosure);
                    output.DisclosureHtml = String.format("<html><body>%s</body></html>", disclosureContent);
                    isDisclosure = false;
                    break;
                case "references":
                    output.References = readReference(parser, tagName);
                    break;
                case "videos":
                    output.Videos = readVideos(parser, tagName);
                    break;
                case "publication":
                    output.Publication = readTitle(parser, tagName);
                    break;
                case "publication-date":
                    output.PublicationDate = readTitle(parser, tagName);
                    break;
                case "contributor-byline":
                    output.Authors = readTitle(parser, tagName);
                    break;
                case "metasegvar":
                    // Creates a fresh table for each metasegvar element, which readMetaSegvar
                    // fills; its puts rely on this table already existing.
                    output.MetaSegvarAttributes = new Hashtable<>();
                    readMetaSegvar(parser, tagName, output);
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
    }

    /**
     * Returns the text of an element that holds only text, or "" for an empty element. A child
     * element makes the final require throw.
     */
    private static String readNodeText(XmlPullParser parser, String tagName) throws Exception {
        parser.require(XmlPullParser.START_TAG, ns, tagName);
        String text = "";
        if (parser.next() == XmlPullParser.TEXT) {
            text = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, tagName);
        return text;
    }

    /**
     * Consumes the current element and all its descendants by counting depth. For <a><b/></a> the
     * depth goes 1, 2, 1, 0, leaving the parser on </a>.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    private static String readInnerXml(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
        return readInnerXml(parser, tagName, false);
    }

    /**
     * Rebuilds the element's inner markup without its own outer tags: the closing tag at depth 0
     * is not appended. For <articlecontent><p class="a b">Hi  there</p></articlecontent> the
     * result is <p class="ab" ><![CDATA[Hi there]]></p>. Whitespace is removed from attribute
     * values, and empty attributes and whitespace-only text are dropped.
     */
    private static String readInnerXml(XmlPullParser parser, String tagName, boolean isDisclosure) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, tagName);
        sb = new StringBuilder();
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    if (depth > 0)
                        sb.append("</" + parser.getName() + ">");
                    break;
                case XmlPullParser.START_TAG:
                    // In disclosures, every h2 gets an extra headercolor attribute.
                    boolean setHeader = isDisclosure && parser.getName().equalsIgnoreCase("h2") ? true : false;
                    depth++;
                    StringBuilder attributes = new StringBuilder();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        if (!Extensions.IsNullOrEmpty(parser.getAttributeValue(i))) {
                            String v = parser.getAttributeValue(i).replaceAll("\\s+", "");
                            v = v.trim();
                            attributes.append(parser.getAttributeName(i) + "=\"" + TextUtils.htmlEncode(v) + "\" ");
                        }

                    }
                    if (setHeader) {
                        attributes.append(" headercolor=\"#005982\" ");
                    }

                    sb.append("<" + parser.getName() + " " + attributes.toString() + ">");
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (text != null && !text.trim().isEmpty()) {
                        Trace.v(TAG, text);
                        text = text.replaceAll("\\s+", " ");
                        sb.append("<![CDATA[" + text + "]]>");
                    } else {
                        sb.append("");
                    }
                    break;
            }
        }

        return sb.toString();
    }

    /**
     * Concatenates all descendant text and ignores tags. It drops CR and LF characters and
     * whitespace-only nodes but keeps spaces, so <a>Foo<b>\nBar</b></a> gives "FooBar".
     */
    private static String readTitle(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, tagName);
        sb = new StringBuilder();
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (text != null && !text.trim().isEmpty()) {
                        text = text.replaceAll("(\\r|\\n|\\r\\n)+", "");
                        sb.append(text);
                    } else {
                        sb.append("");
                    }
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Maps scg, ssp and cg to the keys leadConcept, leadSpec and contentGroup, and skips other
     * children. It requires MetaSegvarAttributes to be created first, as parse does.
     */
    private static void readMetaSegvar(XmlPullParser parser, String tagName, Article output) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, tagName);

        String content = "";
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();

            switch (parser.getName()) {
                case "scg":
                    content = readTitle(parser, tag);
                    output.MetaSegvarAttributes.put("leadConcept", content);
                    break;
                case "ssp":
                    content = readTitle(parser, tag);
                    output.MetaSegvarAttributes.put("leadSpec", content);
                    break;
                case "cg":
                    content = readTitle(parser, tag);
                    output.MetaSegvarAttributes.put("contentGroup", content);
                    break;
                case "bc":
                    content = readTitle(parser, tag);
                    // Each bc element replaces the list, so the last one wins. Its text splits on
                    // underscores with empty pieces dropped: "a__b" gives [a, b].
                    output.BlockCodes = new ArrayList<>();
                    if (!Extensions.IsNullOrEmpty(content)) {
                        String[] segmentsToLevel = content.split("_");
                        for (String segmentToLevel : segmentsToLevel) {
                            if (!Extensions.IsNullOrEmpty(segmentToLevel)) {
                                output.BlockCodes.add(segmentToLevel);
                            }
                        }
                    }
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
    }

    /**
     * Collects the src attribute of each video child in document order, skipping missing or empty
     * values. With namespaces off, attributes are looked up under the empty namespace.
     */
    private static ArrayList<String> readVideos(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {

        mVideos = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, ns, tagName);

        int i = 0;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            switch (parser.getName()) {
                case "video":
                    String videoUrl = parser.getAttributeValue("", "src");
                    if (!Extensions.IsNullOrEmpty(videoUrl)) {
                        mVideos.add(i, videoUrl);
                        i++;
                    }
                    skip(parser);
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        return mVideos;
    }

    /**
     * Collects references keyed by id in document order. References without an id are skipped. A
     * repeated id overwrites the earlier value but keeps the earlier position in the
     * LinkedHashMap.
     */
    private static HashMap<String, String> readReference(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {


        mReferenceMap = new LinkedHashMap<>();
        parser.require(XmlPullParser.START_TAG, ns, tagName);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();

            switch (parser.getName()) {
                case "reference":
                    String refAttr = parser.getAttributeValue("", "id");
                    if (!Extensions.IsNullOrEmpty(refAttr)) {
                        String text = readInnerXml(parser, tag);
                        text = String.format("<html><body>%s</body></html>", text);
                        // Html.fromHtml only decides whether the reference is kept: an empty
                        // result drops it. The stored value is the wrapped markup, not the
                        // Spanned.
                        Spanned result = Html.fromHtml(text);
                        if (result != null && result.length() > 0) {
                            mReferenceMap.put(refAttr, text);
                        }
                    } else {
                        skip(parser);
                    }
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        return mReferenceMap;
    }
}
