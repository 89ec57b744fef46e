// Stand-in for the React Native bridge (react-android is not served): a JavaScript object to send.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
  void putString(String key, String value);

  void putInt(String key, int value);
}
