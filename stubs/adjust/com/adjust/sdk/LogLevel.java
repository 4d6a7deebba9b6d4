/* Stand-in for the attribution SDK's log levels (stubs/, see the README). */
package com.adjust.sdk;

public enum LogLevel {
    ERROR
}
