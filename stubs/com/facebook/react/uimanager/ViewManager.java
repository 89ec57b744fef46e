// Stand-in for React Native (react-android is not served): the base of a native view's manager.
package com.facebook.react.uimanager;

public abstract class ViewManager {}
