/*
 * Exposes exactly one native module, a TextRecognitionModule built on the given React context, and
 * returns no view managers, so it adds no UI components.
 */
package com.evlaza;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import java.util.Collections;
import java.util.List;

/** Created by React Native's autolinking; gives JavaScript the EvlaZa text recognition module. */
public class TextRecognitionPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.singletonList(new TextRecognitionModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
