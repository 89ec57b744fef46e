// Stand-in for Firebase App Check (not served): a token.
package com.google.firebase.appcheck;

public class AppCheckTokenResult {
  private final String token;

  AppCheckTokenResult(String token) {
    this.token = token;
  }

  public String getToken() {
    return token;
  }
}
