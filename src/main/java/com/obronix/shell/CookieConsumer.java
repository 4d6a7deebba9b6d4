/*
 * Forwards a Boolean cookie-set result to AdjustContextCookies, calling onIdentityCookieSet when
 * mode is 0 and onNativeCookieSet for any other mode, each time with the stored value.
 */
package com.obronix.shell;

import java.util.function.Consumer;

public final class CookieConsumer implements Consumer<Boolean> {
  public final AdjustContextCookies cookies;
  public final String value;
  public final int mode;
  private static final int IDENTITY = 0;

  public CookieConsumer(AdjustContextCookies cookies, String value, int mode) {
    this.cookies = cookies;
    this.value = value;
    this.mode = mode;
  }

  @Override
  public void accept(Boolean accepted) {
    if (mode == IDENTITY) cookies.onIdentityCookieSet(value, accepted);
    else cookies.onNativeCookieSet(value, accepted);
  }
}
