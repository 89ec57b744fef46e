// Stand-in for the Expo modules API (expo-modules-core is not served): the promise an
// AsyncFunction settles.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
