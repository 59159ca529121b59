package com.parse;

/** Test support: Parse keeps its state in statics, which outlive one test's application. */
public class ParseReset {
    public static void destroy() {
        Parse.eventuallyQueue = null;
        Parse.destroy();
    }
}
