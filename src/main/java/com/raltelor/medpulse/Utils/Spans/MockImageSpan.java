/*
 * Holds an image source, its expanded link and a caption, which the constructor leaves null.
 */
package com.raltelor.medpulse.Utils.Spans;

public class MockImageSpan {
    public String ImageUrl;
    public String ExpandedSrc;
    public String Caption;
    public MockImageSpan(String imageSource,  String href) {
        ImageUrl = imageSource;
        ExpandedSrc = href;
    }
}
