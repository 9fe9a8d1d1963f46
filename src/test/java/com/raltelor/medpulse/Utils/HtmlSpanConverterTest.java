/*
 * Feeds small HTML strings to HtmlSpanConverter.convertString and inspects the Spanned it returns.
 * A table becomes one Table span holding Row and Cell spans. An image inside a link to an image
 * becomes a single MockImageSpan. Entities and unclosed br tags are read, and mismatched tags
 * throw IllegalStateException.
 */
package com.raltelor.medpulse.Utils;

import android.text.Spanned;

import com.raltelor.medpulse.Utils.Spans.MockImageSpan;
import com.raltelor.medpulse.Utils.Spans.ReferenceUrlSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class HtmlSpanConverterTest {

    @Test
    public void tableBecomesOneSpanWithRowsAndCells() throws Exception {
        Spanned text = HtmlSpanConverter.convertString("<html><body><p>Rates</p><table><tr><th colspan=\"2\">Group</th></tr>"
                + "<tr><td>Statin</td><td rowspan=\"x\"></td></tr></table></body></html>");
        HtmlSpanConverter.Table[] tables = text.getSpans(0, text.length(), HtmlSpanConverter.Table.class);
        assertEquals(1, tables.length);
        HtmlSpanConverter.Table table = tables[0];
        assertEquals(2, table.getSpans(0, table.length(), HtmlSpanConverter.Row.class).length);
        HtmlSpanConverter.Cell[] cells = table.getSpans(0, table.length(), HtmlSpanConverter.Cell.class);
        // Three cells: the th of the first row and the two tds of the second.
        assertEquals(3, cells.length);
        assertEquals("Group", cells[0].content.toString());
        // columnSpan keeps the attribute as the string "2", not a number.
        assertEquals("2", cells[0].columnSpan);
        // An empty td gets a non-breaking space as its content, and the non-numeric rowspan "x"
        // leaves rowSpan null.
        assertEquals("\u00A0", cells[2].content.toString());
        assertNull(cells[2].rowSpan);
        // The running text no longer holds cell spans of its own: the table stands for them.
        assertEquals(0, text.getSpans(0, text.length(), HtmlSpanConverter.Cell.class).length);
    }

    @Test
    public void imageInALinkToAnImageIsOneEnlargeableImage() throws Exception {
        Spanned text = HtmlSpanConverter.convertString("<p><a href=\"big.png\"><img src=\"small.png\" alt=\" Rates \"></a>"
                + " <a href=\"openreference://localhost?id=1\">[1]</a></p>");
        // The image takes src as ImageUrl, the surrounding link's href as ExpandedSrc, and the
        // trimmed alt as Caption.
        MockImageSpan image = text.getSpans(0, text.length(), MockImageSpan.class)[0];
        assertEquals("small.png", image.ImageUrl);
        assertEquals("big.png", image.ExpandedSrc);
        assertEquals("Rates", image.Caption);
        ReferenceUrlSpan[] links = text.getSpans(0, text.length(), ReferenceUrlSpan.class);
        // Only the reference link stays a link span; the image's link is folded into the image.
        assertEquals(1, links.length);
        assertEquals("openreference://localhost?id=1", links[0].getURL());
    }

    @Test
    public void htmlEntitiesAndUnclosedBreaksAreRead() throws Exception {
        // &nbsp; gives U+00A0, an unclosed br a newline and &micro; the micro sign, while the
        // unknown &foo; is kept as written.
        assertEquals("5\u00A0mg\ndaily \u00B5g &foo;", HtmlSpanConverter.convertString("<p>5&nbsp;mg<br>daily &micro;g &foo;</p>").toString());
    }

    @Test
    public void malformedHtmlThrows() throws Exception {
        try {
            // The b element is still open when /p closes.
            HtmlSpanConverter.convertString("<p><b>open</p>");
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
