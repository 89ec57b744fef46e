/*
 * Defines the abstract React Native module that exposes four text methods to JavaScript, and a
 * subclass supplies their bodies. The two queries answer through a Promise, and the two image
 * methods answer through a Callback.
 */
package com.evlaza;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeTextRecognitionSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * Returned by getName, so JavaScript finds the module under this name.
   */
  public static final String NAME = "EvlaZa";

  public NativeTextRecognitionSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public @Nonnull String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void isAvailable(Promise promise);

  @ReactMethod
  public abstract void getSupportedLanguages(Promise promise);

  @ReactMethod
  public abstract void recognizeText(String imageUri, ReadableMap options, Callback callback);

  @ReactMethod
  public abstract void detectText(String imageUri, Callback callback);
}
