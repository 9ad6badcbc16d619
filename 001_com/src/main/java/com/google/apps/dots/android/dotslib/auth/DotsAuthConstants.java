/*
 * Account type and auth token type used for all AccountManager calls.
 */
package com.google.apps.dots.android.dotslib.auth;

public interface DotsAuthConstants {
  public static final String AUTH_TOKEN_TYPE = "print";
  public static final String ACCOUNT_TYPE = "com.google";
}
