// Stand-in for the Expo modules API (expo-modules-core is not served): what the host gives a module.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, val currentActivity: Activity? = null)
