package com.obronix.shell;

/** Empty {@link ShellCallback} implementation. */
public final class NoOpShellListener implements ShellCallback {
}
