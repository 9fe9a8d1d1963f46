package com.welrafen.wbmdcommons.logging;

/**
 * The commons library's name for the shared logging wrapper; see com.beltenex.logging.Trace.
 */
public class Trace extends com.beltenex.logging.Trace {
}
