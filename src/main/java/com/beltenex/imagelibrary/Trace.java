package com.beltenex.imagelibrary;

/**
 * The image library's name for the shared logging wrapper; see com.beltenex.logging.Trace.
 */
public class Trace extends com.beltenex.logging.Trace {
}
