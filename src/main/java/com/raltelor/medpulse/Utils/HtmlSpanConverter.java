/*
 * Builds a Spannable from well-formed XHTML by acting as the SAX handler of the given reader.
 * convert resets per-call state, lets the reader drive startElement, characters and endElement,
 * then trims trailing whitespace. Each start tag pushes an OpenElement that records where its text
 * begins. The matching end tag pops it and lays spans from that offset to the current text length.
 * Block tags add line breaks before and after through ensureLines. Text inside script, style and
 * head is skipped by a depth counter. convertString is the static entry point: it first rewrites
 * HTML entities and void tags so that an XML parser accepts them.
 */
package com.raltelor.medpulse.Utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;

import com.raltelor.medpulse.Interfaces.IConverter;
import com.raltelor.medpulse.Models.Article;
import com.raltelor.medpulse.Utils.Spans.MockImageSpan;
import com.raltelor.medpulse.Utils.Spans.ReferenceUrlSpan;
import com.beltenex.logging.Trace;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Converts well-formed (X)HTML into a Spannable with a SAX reader.
 * Links become {@link ReferenceUrlSpan}s, images become {@link MockImageSpan} markers over one
 * object replacement character (or ImageSpans when an image getter is given), and every table
 * becomes one {@link Table} span over the table's text, holding {@link Row} and {@link Cell} spans.
 */
public class HtmlSpanConverter extends DefaultHandler implements IConverter<Article.SerializableSpan, Html.ImageGetter> {

    static String TAG = HtmlSpanConverter.class.getSimpleName();

    /**
     * Placeholder character that image spans cover.
     */
    private static final String IMAGE_PLACEHOLDER = "\uFFFC";

    /**
     * Text of a cell that holds nothing, so the cell span keeps one character.
     */
    private static final String EMPTY_CELL = "\u00A0";

    /**
     * Relative sizes for h1 to h6, indexed by the heading digit minus '1'; for example, h3 gives
     * index 2, which is 1.3f.
     */
    private static final float[] HEADER_SIZES = {1.5f, 1.4f, 1.3f, 1.2f, 1.1f, 1f};

    /**
     * Matches a URL ending in an image extension, with an optional query. For example,
     * "a/b.JPG?w=2" matches, while "b.jpg#top" does not.
     */
    private static final Pattern IMAGE_URL = Pattern.compile(".*\\.(jpe?g|png|gif|webp|bmp)(\\?.*)?$", Pattern.CASE_INSENSITIVE);

    /**
     * Named references only. Numeric ones such as "&#160;" need a letter after '&' and so are not
     * matched.
     */
    private static final Pattern ENTITY = Pattern.compile("&([a-zA-Z][a-zA-Z0-9]*);");

    /**
     * An opening void tag, with or without a closing slash: group 1 is the name, group 2 the
     * attributes. For example, `<img src="x" />` gives group 2 ` src="x"`, because the lazy group
     * stops before the space and slash.
     */
    private static final Pattern VOID_TAG = Pattern.compile("<(br|hr|img|input|meta|link|wbr)(\\s[^<>]*?)?\\s*/?>", Pattern.CASE_INSENSITIVE);

    /**
     * Stray closing void tags. They would be unmatched once the opening tags are rewritten as
     * self-closing.
     */
    private static final Pattern VOID_END_TAG = Pattern.compile("</(br|hr|img|input|meta|link|wbr)\\s*>", Pattern.CASE_INSENSITIVE);

    /**
     * HTML named entities XML does not define, mapped to their code points.
     */
    private static final Map<String, Integer> ENTITIES = new HashMap<>();

    static {
        ENTITIES.put("nbsp", 160);
        ENTITIES.put("iexcl", 161);
        ENTITIES.put("cent", 162);
        ENTITIES.put("pound", 163);
        ENTITIES.put("euro", 8364);
        ENTITIES.put("yen", 165);
        ENTITIES.put("sect", 167);
        ENTITIES.put("copy", 169);
        ENTITIES.put("laquo", 171);
        ENTITIES.put("reg", 174);
        ENTITIES.put("deg", 176);
        ENTITIES.put("plusmn", 177);
        ENTITIES.put("sup2", 178);
        ENTITIES.put("sup3", 179);
        ENTITIES.put("micro", 181);
        ENTITIES.put("para", 182);
        ENTITIES.put("middot", 183);
        ENTITIES.put("raquo", 187);
        ENTITIES.put("frac14", 188);
        ENTITIES.put("frac12", 189);
        ENTITIES.put("frac34", 190);
        ENTITIES.put("iquest", 191);
        ENTITIES.put("times", 215);
        ENTITIES.put("divide", 247);
        ENTITIES.put("eacute", 233);
        ENTITIES.put("egrave", 232);
        ENTITIES.put("agrave", 224);
        ENTITIES.put("auml", 228);
        ENTITIES.put("ouml", 246);
        ENTITIES.put("uuml", 252);
        ENTITIES.put("szlig", 223);
        ENTITIES.put("ccedil", 231);
        ENTITIES.put("alpha", 945);
        ENTITIES.put("beta", 946);
        ENTITIES.put("gamma", 947);
        ENTITIES.put("delta", 948);
        ENTITIES.put("mu", 956);
        ENTITIES.put("ndash", 8211);
        ENTITIES.put("mdash", 8212);
        ENTITIES.put("lsquo", 8216);
        ENTITIES.put("rsquo", 8217);
        ENTITIES.put("sbquo", 8218);
        ENTITIES.put("ldquo", 8220);
        ENTITIES.put("rdquo", 8221);
        ENTITIES.put("bdquo", 8222);
        ENTITIES.put("dagger", 8224);
        ENTITIES.put("Dagger", 8225);
        ENTITIES.put("bull", 8226);
        ENTITIES.put("hellip", 8230);
        ENTITIES.put("permil", 8240);
        ENTITIES.put("prime", 8242);
        ENTITIES.put("trade", 8482);
        ENTITIES.put("larr", 8592);
        ENTITIES.put("uarr", 8593);
        ENTITIES.put("rarr", 8594);
        ENTITIES.put("darr", 8595);
        ENTITIES.put("le", 8804);
        ENTITIES.put("ge", 8805);
        ENTITIES.put("ne", 8800);
        ENTITIES.put("asymp", 8776);
        ENTITIES.put("infin", 8734);
        ENTITIES.put("shy", 173);
        ENTITIES.put("zwnj", 8204);
        ENTITIES.put("zwj", 8205);
        ENTITIES.put("thinsp", 8201);
        ENTITIES.put("ensp", 8194);
        ENTITIES.put("emsp", 8195);
    }

    /**
     * A table as a span: its text holds the Row and Cell spans of the table, in document order.
     */
    public static class Table extends SpannableStringBuilder {
    }

    /**
     * A table row: its text holds the Cell spans of the row.
     */
    public static class Row extends SpannableStringBuilder {
    }

    /**
     * One td or th. rowSpan and columnSpan are the rowspan and colspan attributes (positive
     * numbers only), or null.
     */
    public static class Cell {
        /**
         * A copy of the cell's text with surrounding whitespace removed, bold for th, and carrying
         * any spans inside it.
         */
        public CharSequence content;
        public String rowSpan;
        public String columnSpan;
    }

    /**
     * An element that is open while parsing, with where its text starts.
     */
    private static class OpenElement {
        String name;
        /**
         * Length of the text when the element opened, after any leading line breaks.
         */
        int start;
        String href;
        String headerColor;
        String fontColor;
        boolean ordered;
        /**
         * Counter of the li elements seen so far, used only on ol elements.
         */
        int itemNumber;
        /**
         * Set when an image inside this link takes the href as its expanded URL.
         */
        boolean linkUsedByImage;
        Table table;
        Cell cell;
    }

    private final String mSource;
    private final XMLReader mReader;
    private Html.ImageGetter mImageGetter;
    private Article.SerializableSpan mText;
    private Deque<OpenElement> mOpenElements;
    /**
     * Number of open elements inside script, style or head. While it is above zero, no text or
     * spans are added.
     */
    private int mIgnoreDepth;

    public HtmlSpanConverter(String source, XMLReader reader) {
        mSource = source;
        mReader = reader;
    }

    /**
     * The context is accepted for callers that have one; the conversion needs no resources.
     */
    public HtmlSpanConverter(String source, XMLReader reader, Context context) {
        // The context is not used.
        this(source, reader);
    }

    /**
     * Parses the source. A null or empty source gives an empty span. Malformed markup throws an
     * IllegalStateException (the SAX error is its cause).
     *
     * @param imageGetter supplies drawables for images; with null, images become MockImageSpans
     */
    @Override
    public Article.SerializableSpan convert(Html.ImageGetter imageGetter) {
        // State is reset on every call, so an instance can convert again once a previous
        // conversion has returned.
        mImageGetter = imageGetter;
        mText = new Article.SerializableSpan();
        mOpenElements = new ArrayDeque<>();
        mIgnoreDepth = 0;
        // Returns before the reader is touched, so blank input never reaches the parser.
        if (mSource == null || mSource.trim().isEmpty()) {
            return mText;
        }
        // DefaultHandler's fatalError throws, so malformed markup ends the parse with a
        // SAXException.
        mReader.setContentHandler(this);
        mReader.setErrorHandler(this);
        try {
            mReader.parse(new InputSource(new StringReader(mSource)));
        } catch (IOException e) {
            // Wrapped unchecked because convert declares no checked exception.
            throw new RuntimeException(e);
        } catch (SAXException e) {
            // The interface allows no checked exception; callers catch any exception.
            Trace.w(TAG, "Could not convert html: " + e.getMessage());
            throw new IllegalStateException(e.getMessage(), e);
        }
        // Closing block tags leave line breaks at the end, and these are removed here.
        trimEnd();
        return mText;
    }

    /**
     * Converts an HTML fragment with its own parser. HTML named entities and unclosed void tags
     * (br, img, hr) are made XML-safe first.
     */
    public static Spanned convertString(String html) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // A new parser per call, so concurrent calls share no reader.
        XMLReader reader = factory.newSAXParser().getXMLReader();
        // Keep external entities out of the parsed text, where the reader supports it
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException ignored) {
        }
        // Passes a null image getter, so every image becomes a MockImageSpan.
        HtmlSpanConverter converter = new HtmlSpanConverter(toXml(html), reader);
        return converter.convert(null);
    }

    /**
     * Replaces named entities XML does not know by numeric ones (unknown names keep their text)
     * and closes void tags.
     */
    private static String toXml(String html) {
        if (html == null) {
            return null;
        }
        Matcher matcher = ENTITY.matcher(html);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            String replacement;
            // The five entities XML defines stay as written.
            if (name.equals("amp") || name.equals("lt") || name.equals("gt") || name.equals("quot") || name.equals("apos")) {
                replacement = matcher.group();
            } else if (ENTITIES.containsKey(name)) {
                // For example, "&mdash;" becomes "&#8212;".
                replacement = "&#" + ENTITIES.get(name) + ";";
            } else {
                // An unknown name such as "&foo;" becomes "&amp;foo;". The parser then outputs the
                // literal text "&foo;" instead of failing on an undefined entity.
                replacement = "&amp;" + name + ";";
            }
            // quoteReplacement keeps the replacement literal instead of reading '$' or '\' as
            // group references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        // Closing void tags are removed before the opening ones are made self-closing. Otherwise
        // "<br></br>" would become "<br/>" plus an unmatched end tag.
        String xml = VOID_END_TAG.matcher(sb.toString()).replaceAll("");
        matcher = VOID_TAG.matcher(xml);
        sb = new StringBuffer();
        while (matcher.find()) {
            String attributes = matcher.group(2) == null ? "" : matcher.group(2);
            // For example, "<br>" becomes "<br/>", and `<img src="x">` becomes `<img src="x"/>`.
            matcher.appendReplacement(sb, Matcher.quoteReplacement("<" + matcher.group(1) + attributes + "/>"));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Lowercased, so tag checks below ignore case.
        String name = tagName(localName, qName);
        OpenElement element = new OpenElement();
        element.name = name;

        // Every element nested in an ignored one is also counted and pushed. The pops in
        // endElement then keep the depth in step, and it only returns to zero when the element
        // that started the skipping closes.
        if (mIgnoreDepth > 0 || name.equals("script") || name.equals("style") || name.equals("head")) {
            mIgnoreDepth++;
            mOpenElements.push(element);
            return;
        }

        // br adds one newline. It is in neither block list, so its end adds no further breaks.
        if (name.equals("br")) {
            mText.append('\n');
        } else if (name.equals("p") || name.equals("ul") || name.equals("ol") || name.equals("blockquote")
                || name.equals("table") || isHeader(name)) {
            // Blank line before paragraph-like blocks and headers; div, li, tr, dt and dd only
            // need to start on a new line.
            ensureLines(2);
        } else if (name.equals("div") || name.equals("li") || name.equals("tr") || name.equals("dt") || name.equals("dd")) {
            ensureLines(1);
        }

        // Recorded after the leading breaks, so spans do not cover them.
        element.start = mText.length();
        if (name.equals("a")) {
            element.href = attributes.getValue("href");
        } else if (name.equals("font")) {
            element.fontColor = attributes.getValue("color");
        } else if (isHeader(name)) {
            element.headerColor = attributes.getValue("headercolor");
        } else if (name.equals("ol")) {
            element.ordered = true;
        } else if (name.equals("li")) {
            // Nearest enclosing list. In an ol the third li writes "3. ", which becomes part of
            // the item's text.
            OpenElement list = findOpen("ul", "ol");
            if (list != null && list.ordered) {
                list.itemNumber++;
                mText.append(String.valueOf(list.itemNumber)).append(". ");
            }
        } else if (name.equals("table")) {
            element.table = new Table();
        } else if (name.equals("td") || name.equals("th")) {
            Cell cell = new Cell();
            // Rejected values become null; see spanValue.
            cell.rowSpan = spanValue(attributes.getValue("rowspan"));
            cell.columnSpan = spanValue(attributes.getValue("colspan"));
            element.cell = cell;
        } else if (name.equals("img")) {
            // The image is added when the tag opens. Its end element then pops an element with
            // nothing to lay.
            addImage(attributes);
        }
        mOpenElements.push(element);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = tagName(localName, qName);
        // Guards against an end event with no element on the stack.
        if (mOpenElements.isEmpty()) {
            return;
        }
        // The reader only reports well-formed markup, so the top element is the one closing.
        OpenElement element = mOpenElements.pop();
        // An ignored element closes without adding spans or line breaks.
        if (mIgnoreDepth > 0) {
            mIgnoreDepth--;
            return;
        }

        int start = element.start;
        // The span reaches the current length, so it covers all nested content appended since the
        // element opened.
        int end = mText.length();
        if (name.equals("b") || name.equals("strong")) {
            setSpan(new StyleSpan(Typeface.BOLD), start, end);
        } else if (name.equals("i") || name.equals("em") || name.equals("cite") || name.equals("dfn")) {
            setSpan(new StyleSpan(Typeface.ITALIC), start, end);
        } else if (name.equals("u") || name.equals("ins")) {
            setSpan(new UnderlineSpan(), start, end);
        } else if (name.equals("s") || name.equals("strike") || name.equals("del")) {
            setSpan(new StrikethroughSpan(), start, end);
        } else if (name.equals("sup")) {
            setSpan(new SuperscriptSpan(), start, end);
            // Superscript and subscript text is also shrunk to 70%.
            setSpan(new RelativeSizeSpan(0.7f), start, end);
        } else if (name.equals("sub")) {
            setSpan(new SubscriptSpan(), start, end);
            setSpan(new RelativeSizeSpan(0.7f), start, end);
        } else if (name.equals("small")) {
            setSpan(new RelativeSizeSpan(0.8f), start, end);
        } else if (name.equals("big")) {
            setSpan(new RelativeSizeSpan(1.25f), start, end);
        } else if (name.equals("tt") || name.equals("code") || name.equals("pre")) {
            setSpan(new TypefaceSpan("monospace"), start, end);
        } else if (name.equals("font")) {
            setColor(element.fontColor, start, end);
        } else if (isHeader(name)) {
            setSpan(new StyleSpan(Typeface.BOLD), start, end);
            // For example, "h2" gives '2' minus '1', which is 1, so the text is 1.4 times the
            // size.
            setSpan(new RelativeSizeSpan(HEADER_SIZES[name.charAt(1) - '1']), start, end);
            setColor(element.headerColor, start, end);
        } else if (name.equals("a")) {
            // The link span is left out when the link holds only images (and whitespace) and its
            // href already went to an image as the expanded URL.
            if (!Extensions.IsNullOrEmpty(element.href) && !(element.linkUsedByImage && isOnlyImages(start, end))) {
                setSpan(new ReferenceUrlSpan(element.href.trim()), start, end);
            }
        } else if (name.equals("li")) {
            // Bullets only for items outside a list or in a ul. Items of an ol already carry their
            // number text.
            OpenElement list = findOpen("ul", "ol");
            if (list == null || !list.ordered) {
                setSpan(new BulletSpan(), start, end);
            }
        } else if (name.equals("blockquote")) {
            setSpan(new QuoteSpan(), start, end);
        } else if (name.equals("td") || name.equals("th")) {
            // Tables are finished bottom-up: each cell at its td or th end, then the row, then the
            // table.
            endCell(element, start);
        } else if (name.equals("tr")) {
            endRow(start);
        } else if (name.equals("table")) {
            endTable(element.table, start);
        }

        // Trailing breaks after a block, in the same two groups as at the start.
        if (name.equals("p") || name.equals("ul") || name.equals("ol") || name.equals("blockquote")
                || name.equals("table") || isHeader(name)) {
            ensureLines(2);
        } else if (name.equals("div") || name.equals("li") || name.equals("tr") || name.equals("dt") || name.equals("dd")) {
            ensureLines(1);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (mIgnoreDepth > 0) {
            return;
        }
        // Runs of whitespace, including newlines in the source, collapse to one space.
        String text = new String(ch, start, length).replaceAll("\\s+", " ");
        if (text.isEmpty()) {
            return;
        }
        // A space is dropped where a line starts or another space is already there.
        if (text.charAt(0) == ' ') {
            int len = mText.length();
            // For example, after "Hello\n", a chunk " world" is appended as "world". SAX may split
            // text across calls, and this check also joins such chunks.
            if (len == 0 || Character.isWhitespace(mText.charAt(len - 1))) {
                text = text.substring(1);
            }
        }
        mText.append(text);
    }

    private void addImage(Attributes attributes) {
        String src = attributes.getValue("src");
        if (Extensions.IsNullOrEmpty(src)) {
            return;
        }
        int start = mText.length();
        // The image span covers this single character.
        mText.append(IMAGE_PLACEHOLDER);
        int end = mText.length();
        if (mImageGetter != null) {
            Drawable drawable = mImageGetter.getDrawable(src);
            // A getter that returns null falls back to a MockImageSpan.
            if (drawable != null) {
                setSpan(new ImageSpan(drawable, src), start, end);
                return;
            }
        }
        // An enclosing link to an image is the expanded version of this one.
        String expanded = src;
        // Nearest enclosing link. Only an href that looks like an image URL replaces the expanded
        // URL.
        OpenElement link = findOpen("a");
        if (link != null && link.href != null && IMAGE_URL.matcher(link.href.trim()).matches()) {
            expanded = link.href.trim();
            link.linkUsedByImage = true;
        }
        MockImageSpan imageSpan = new MockImageSpan(src, expanded);
        String alt = attributes.getValue("alt");
        // A whitespace-only alt is not used as a caption.
        if (!Extensions.IsNullOrEmpty(alt) && !alt.trim().isEmpty()) {
            imageSpan.Caption = alt.trim();
        }
        setSpan(imageSpan, start, end);
    }

    private void endCell(OpenElement element, int start) {
        // An empty cell gets a no-break space, because setSpan skips zero-length ranges and the
        // cell would be lost.
        if (mText.length() == start) {
            mText.append(EMPTY_CELL);
        }
        int end = mText.length();
        int contentStart = start;
        int contentEnd = end;
        // Finds the content inside surrounding whitespace, for example "  42 " gives "42". The
        // Cell span itself still covers the full range.
        while (contentStart < contentEnd && Character.isWhitespace(mText.charAt(contentStart))) {
            contentStart++;
        }
        while (contentEnd > contentStart && Character.isWhitespace(mText.charAt(contentEnd - 1))) {
            contentEnd--;
        }
        Cell cell = element.cell;
        // This constructor copies the spans inside the range along with the text.
        SpannableStringBuilder content = new SpannableStringBuilder(mText, contentStart, contentEnd);
        // The bold style goes on the copied content only, not on the running text.
        if (element.name.equals("th") && content.length() > 0) {
            content.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        cell.content = content;
        setSpan(cell, start, end);
        // Cells of a row are kept apart in the running text.
        mText.append('\t');
    }

    private void endRow(int start) {
        int end = mText.length();
        // A tr holding no cells gets no Row span.
        Cell[] cells = mText.getSpans(start, end, Cell.class);
        if (cells.length == 0) {
            return;
        }
        Row row = new Row();
        // The copy carries the row's Cell spans with it.
        row.append(mText, start, end);
        setSpan(row, start, end);
    }

    private void endTable(Table table, int start) {
        int end = mText.length();
        // Cells of a nested table are already removed by that table's own end, so only this
        // table's cells are found here.
        Cell[] cells = mText.getSpans(start, end, Cell.class);
        if (cells.length == 0) {
            return;
        }
        // The copy is taken while the Row and Cell spans are still in the text, so the table keeps
        // them.
        table.append(mText, start, end);
        // The rows and cells now live in the table, which stands for them in the text.
        for (Cell cell : cells) {
            mText.removeSpan(cell);
        }
        for (Row row : mText.getSpans(start, end, Row.class)) {
            mText.removeSpan(row);
        }
        setSpan(table, start, end);
    }

    /**
     * Ends the text with at least the given number of line breaks; nothing at the very start.
     */
    private void ensureLines(int lines) {
        int len = mText.length();
        // Nothing is added at the very start, so the text never begins with blank lines.
        if (len == 0) {
            return;
        }
        int existing = 0;
        // Counts trailing newlines: text ending in "a\n" asked for 2 lines gets one more.
        while (existing < len && mText.charAt(len - 1 - existing) == '\n') {
            existing++;
        }
        for (int i = existing; i < lines; i++) {
            mText.append('\n');
        }
    }

    private void trimEnd() {
        int end = mText.length();
        // Removes the trailing breaks and spaces left by closing blocks and table cells.
        while (end > 0 && Character.isWhitespace(mText.charAt(end - 1))) {
            end--;
        }
        if (end < mText.length()) {
            mText.delete(end, mText.length());
        }
    }

    private boolean isOnlyImages(int start, int end) {
        for (int i = start; i < end; i++) {
            char c = mText.charAt(i);
            // True for a link whose text is only image placeholders and whitespace.
            if (c != IMAGE_PLACEHOLDER.charAt(0) && !Character.isWhitespace(c)) {
                return false;
            }
        }
        return true;
    }

    private void setSpan(Object span, int start, int end) {
        // Empty elements, such as "<b></b>", get no span.
        if (end > start) {
            mText.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private void setColor(String color, int start, int end) {
        if (Extensions.IsNullOrEmpty(color)) {
            return;
        }
        try {
            // parseColor accepts forms such as "#ff0000" and throws IllegalArgumentException for
            // text it does not know, which is logged and skipped.
            setSpan(new ForegroundColorSpan(Color.parseColor(color.trim())), start, end);
        } catch (IllegalArgumentException e) {
            Trace.w(TAG, "Unknown color " + color);
        }
    }

    private OpenElement findOpen(String... names) {
        // The deque's iterator starts at the most recently pushed element, so the innermost match
        // is found first.
        Iterator<OpenElement> iterator = mOpenElements.iterator();
        while (iterator.hasNext()) {
            OpenElement element = iterator.next();
            for (String name : names) {
                if (element.name.equals(name)) {
                    return element;
                }
            }
        }
        return null;
    }

    private static boolean isHeader(String name) {
        return name.length() == 2 && name.charAt(0) == 'h' && name.charAt(1) >= '1' && name.charAt(1) <= '6';
    }

    private static String tagName(String localName, String qName) {
        // The qualified name is used when present. Otherwise localName is used, as readers without
        // namespace support may leave localName empty.
        String name = Extensions.IsNullOrEmpty(qName) ? localName : qName;
        // Locale.US keeps lowercasing independent of the device language.
        return name == null ? "" : name.toLowerCase(Locale.US);
    }

    /**
     * Keeps a rowspan or colspan value only when it is a positive number.
     */
    private static String spanValue(String value) {
        if (value == null) {
            return null;
        }
        try {
            int number = Integer.parseInt(value.trim());
            // For example, " 2 " gives "2", while "0", "-1" and "2x" give null.
            return number > 0 ? String.valueOf(number) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
