// Stand-in for the React Native bridge (react-android is not served): a JavaScript array as read.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
  ArrayList<Object> toArrayList();
}
