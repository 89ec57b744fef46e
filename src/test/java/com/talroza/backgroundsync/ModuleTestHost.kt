/*
 * Test base that builds BackgroundSyncModule in a ModuleHost on the Robolectric application
 * context and records each emitted event as a name and body pair. Each start() makes a fresh host
 * and runs create, while events keeps accumulating across all hosts of a test.
 */
package com.talroza.backgroundsync

import android.content.Context
import org.robolectric.RuntimeEnvironment
import expo.modules.kotlin.ModuleHost
import java.util.Collections

/** Loads BackgroundSyncModule in the stand-in Expo host and records the events it sends. */
open class ModuleTestHost {
  val context: Context = RuntimeEnvironment.getApplication()
  /**
   * Synchronized because events can arrive from the background reset thread while a test reads
   * them; events(name) holds the lock while filtering.
   */
  val events: MutableList<Pair<String, Map<String, Any?>>> = Collections.synchronizedList(mutableListOf())
  val preferences get() = context.getSharedPreferences("BackgroundSync", Context.MODE_PRIVATE)

  fun start(): ModuleHost {
    val host = ModuleHost(BackgroundSyncModule(), context) { name, body -> events += name to body }
    host.create()
    return host
  }

  fun events(name: String): List<Map<String, Any?>> = synchronized(events) { events.filter { it.first == name }.map { it.second } }

  fun debugMessages(): List<String> = events("nativeDebug").map { it["message"] as String }

  /** Waits for the reset that resetDatabase finishes on a background thread. */
  fun awaitResetComplete(count: Int = 1) {
    val deadline = System.currentTimeMillis() + 10_000
    // Earlier completion messages stay in events, so count waits for the nth one, polling every 20
    // ms for up to 10 s.
    while (debugMessages().count { it.contains("Database reset complete") } < count) {
      check(System.currentTimeMillis() < deadline) { "reset did not complete" }
      Thread.sleep(20)
    }
  }
}
