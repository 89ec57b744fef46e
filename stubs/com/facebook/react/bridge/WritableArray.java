// Stand-in for the React Native bridge (react-android is not served): a JavaScript array to send.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
  void pushString(String value);

  void pushMap(ReadableMap value);
}
