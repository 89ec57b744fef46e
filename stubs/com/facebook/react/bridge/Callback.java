// Stand-in for the React Native bridge (react-android is not served): a JavaScript callback.
package com.facebook.react.bridge;

public interface Callback {
  void invoke(Object... args);
}
