// Stand-in for the React Native bridge (react-android is not served): a JavaScript promise.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);
}
