/* Stand-in for the attribution SDK's attribution (stubs/, see the README). */
package com.adjust.sdk;

public final class AdjustAttribution {
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
}
