// Stand-in for the React Native bridge (react-android is not served): marks a TurboModule.
package com.facebook.react.turbomodule.core.interfaces;

public interface TurboModule {}
