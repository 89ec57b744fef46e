// Stand-in for the React Native bridge (react-android is not served): a module JavaScript can reach.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
