// Stand-in for the React Native bridge (react-android is not served): a JavaScript object as read.
package com.facebook.react.bridge;

public interface ReadableMap {}
