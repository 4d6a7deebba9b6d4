/*
 * Calls the wrapped callable and returns its result; any failure, Errors included, is logged with
 * its message and class name and does not propagate.
 */
package app.tasks;

import com.adjust.sdk.AdjustFactory;

import java.util.concurrent.Callable;

/**
 * Wraps a callable and catches all Throwables, logging them instead.
 */
public final class LoggingCallable implements Callable {
    public final Callable delegate;

    public LoggingCallable(final Callable delegate) {
        this.delegate = delegate;
    }

    @Override
    public final Object call() {
        try {
            return delegate.call();
        } catch (final Throwable throwable) {
            AdjustFactory.getLogger().error(
                    "Callable error [%s] of type [%s]",
                    throwable.getMessage(),
                    throwable.getClass().getCanonicalName());
        }
        // Reached only after a failure, so callers get null both when the call failed and when the
        // delegate itself returned null.
        return null;
    }
}
