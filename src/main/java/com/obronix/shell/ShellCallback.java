/*
 * Declares an empty interface with no methods.
 */
package com.obronix.shell;

public interface ShellCallback {}
