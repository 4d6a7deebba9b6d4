/*
 * Holds a regex that captures the major version from a "Chrome/" token, e.g. "120" from
 * "Chrome/120.0".
 */
package com.obronix.shell;

import java.util.regex.Pattern;

public abstract class ChromeVersionPatterns {

    public static final Pattern CHROME_VERSION = Pattern.compile("Chrome/(\\d+)\\.");
}
