// Stand-in for the Expo modules API (expo-modules-core is not served): the definition DSL.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import kotlin.reflect.KClass
import kotlin.reflect.typeOf

/** A function JavaScript can call: the argument types and a body taking the converted arguments. */
class AsyncFunctionComponent(val argTypes: List<Class<*>>, val body: (List<Any?>) -> Any?) {
  /** A trailing Promise argument means the body settles the promise itself. */
  val takesPromise: Boolean get() = argTypes.lastOrNull() == Promise::class.java
}

class ModuleDefinitionData(
  val name: String,
  val eventNames: List<String>,
  val onCreate: (() -> Unit)?,
  val asyncFunctions: Map<String, AsyncFunctionComponent>
)

@PublishedApi
internal inline fun <reified T> argType(): Class<*> = (typeOf<T>().classifier as KClass<*>).javaObjectType

class ModuleDefinitionBuilder {
  private var name = ""
  private val eventNames = mutableListOf<String>()
  private var onCreate: (() -> Unit)? = null
  private val asyncFunctions = mutableMapOf<String, AsyncFunctionComponent>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    eventNames += names
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun register(name: String, argTypes: List<Class<*>>, body: (List<Any?>) -> Any?) {
    asyncFunctions[name] = AsyncFunctionComponent(argTypes, body)
  }

  /**
   * AsyncFunction returns Unit here, so nothing such as runOnQueue can be chained after it as on
   * the component Expo's AsyncFunction returns.
   */
  inline fun <reified R> AsyncFunction(name: String, crossinline body: () -> R) =
    register(name, emptyList()) { body() }

  @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
  @kotlin.internal.LowPriorityInOverloadResolution
  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    register(name, listOf(argType<P0>())) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    register(name, listOf(argType<P0>(), argType<P1>())) { body(it[0] as P0, it[1] as P1) }

  /**
   * Bodies of at most three arguments are accepted here, while Expo's AsyncFunction takes more.
   */
  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R
  ) = register(name, listOf(argType<P0>(), argType<P1>(), argType<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  fun build() = ModuleDefinitionData(name, eventNames, onCreate, asyncFunctions)
}

@Suppress("FunctionName")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
