/*
 * Checks that BrandUtil.toAppend starts the manifest parameter with "?" when the URL has no query
 * and with "&" when it already has one, and returns an empty string for empty or null input.
 */
package raltelor.com.brandpromo.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * BrandUtil's URL rule: the manifest parameter a slideshow address gets joins its query.
 */
@RunWith(RobolectricTestRunner.class)
public class BrandUtilTest {

    @Test
    public void manifestParameterJoinsTheQuery() {
        assertEquals("?responsetype=manifest", BrandUtil.toAppend("http://localhost/slideshow/a"));
        assertEquals("&responsetype=manifest", BrandUtil.toAppend("http://localhost/slideshow/a?ref=push"));
        assertEquals("", BrandUtil.toAppend(""));
        assertEquals("", BrandUtil.toAppend(null));
    }
}
