/* Stand-in for the attribution SDK's event (stubs/, see the README). */
package com.adjust.sdk;

public final class AdjustEvent {
    public final String eventToken;
    public String deduplicationId;

    public AdjustEvent(final String eventToken) {
        this.eventToken = eventToken;
    }

    public void setDeduplicationId(final String deduplicationId) {
        this.deduplicationId = deduplicationId;
    }
}
