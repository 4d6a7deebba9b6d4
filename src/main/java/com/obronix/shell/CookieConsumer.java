package com.obronix.shell;

import java.util.function.Consumer;

/**
 * Routes a cookie-set result to AdjustContextCookies: mode 0 goes to the identity handler, any
 * other mode to the native one.
 */
public final class CookieConsumer implements Consumer<Boolean> {
  public final AdjustContextCookies cookies;
  public final String key;
  public final int mode;
  private static final int IDENTITY = 0;

  public CookieConsumer(AdjustContextCookies cookies, String key, int mode) {
    this.cookies = cookies;
    this.key = key;
    this.mode = mode;
  }

  @Override
  public void accept(Boolean accepted) {
    if (mode == IDENTITY) cookies.onIdentityCookieSet(key, accepted);
    else cookies.onNativeCookieSet(key, accepted);
  }
}
