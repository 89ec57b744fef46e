// Stand-in for the Expo modules API (expo-modules-core is not served): the base class of a module.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /** Set by the host before it reads the definition. */
  lateinit var appContext: AppContext

  /** Set by the host; each event goes to it, as Expo hands events to JavaScript. */
  var eventListener: ((String, Map<String, Any?>) -> Unit)? = null

  fun sendEvent(name: String, body: Map<String, Any?>) {
    eventListener?.invoke(name, body)
  }

  abstract fun definition(): ModuleDefinitionData
}
