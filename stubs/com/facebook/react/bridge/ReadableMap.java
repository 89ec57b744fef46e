// Stand-in for the React Native bridge (react-android is not served): a JavaScript object as read.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
  boolean hasKey(String name);

  String getString(String name);

  HashMap<String, Object> toHashMap();
}
