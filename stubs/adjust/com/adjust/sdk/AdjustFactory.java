/* Stand-in for the attribution SDK's factory (stubs/, see the README): it hands out the logger. */
package com.adjust.sdk;

public final class AdjustFactory {
    private static final Logger logger = new Logger();

    private AdjustFactory() {}

    public static Logger getLogger() {
        return logger;
    }
}
