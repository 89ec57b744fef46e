// Stand-in for the Expo host that loads a module (the Expo runtime is not served): it gives the
// module its context, hands its events to a listener and calls its AsyncFunctions off the main
// thread, converting JavaScript-like arguments (numbers as Double) to the declared types.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)

class ModuleHost(val module: Module, context: Context, onEvent: (String, Map<String, Any?>) -> Unit) {
  private val definition: ModuleDefinitionData
  private val executor = Executors.newCachedThreadPool()

  init {
    module.appContext = AppContext(context)
    module.eventListener = onEvent
    definition = module.definition()
  }

  val name: String get() = definition.name

  fun create() {
    definition.onCreate?.invoke()
  }

  /** Calls an AsyncFunction as JavaScript does and waits for its promise: the value, or the rejection thrown. */
  fun call(functionName: String, vararg args: Any?): Any? {
    val function = definition.asyncFunctions[functionName]
      ?: throw CodedException("ERR_FUNCTION_NOT_FOUND", "No function $functionName in $name", null)
    val result = CompletableFuture<Any?>()
    val promise = object : Promise {
      override fun resolve(value: Any?) {
        result.complete(value)
      }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        result.completeExceptionally(CodedException(code, message, cause))
      }
    }
    executor.execute {
      try {
        val values = function.argTypes.mapIndexed { i, type ->
          if (type == Promise::class.java) promise else convert(args.getOrNull(i), type)
        }
        val value = function.body(values)
        if (!function.takesPromise) promise.resolve(value)
      } catch (e: Throwable) {
        promise.reject("ERR_FUNCTION_CALL", e.message, e)
      }
    }
    try {
      return result.get(60, TimeUnit.SECONDS)
    } catch (e: ExecutionException) {
      throw e.cause!!
    }
  }

  private fun convert(value: Any?, type: Class<*>): Any? = when {
    value !is Number -> value
    type == Int::class.javaObjectType -> value.toInt()
    type == Long::class.javaObjectType -> value.toLong()
    type == Double::class.javaObjectType -> value.toDouble()
    else -> value
  }
}
