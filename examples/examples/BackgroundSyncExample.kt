/*
 * Drives the background sync module end to end inside a Robolectric test, printing every call, its
 * result and each event the module sends. run() first exercises the local storage calls before
 * anyone is signed in. While a local chat backend is up, it seeds Firebase through
 * writeRestaurantData and walks through initial sync, messages sync, chatroom selection and both
 * listeners. Finally it resets, wipes and schedules a wipe before loading the module a second
 * time. Every call goes through the host field, so load must run before call, and main lets the
 * same run start without a test runner.
 */
package examples

import android.os.Looper
import chatbackend.ChatBackendServer
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.modules.Module
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does the Expo host's part for the module that expo-module.config.json names, with Robolectric as
 * the Android device: creates it, runs OnCreate, calls its functions as JavaScript would and prints
 * each result and event. Firestore, Auth, the Realtime Database and the chat backend are the
 * stand-ins in stubs/, filled with a little data first.
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundSyncExample {
  /**
   * Set by load and replaced on each load, so calls after the second load reach the newly created
   * module.
   */
  private lateinit var host: ModuleHost

  private fun load(): ModuleHost {
    val config = JSONObject(File("expo-module.config.json").readText())
    // Only the first class listed under android.modules is loaded.
    val className = config.getJSONObject("android").getJSONArray("modules").getString(0)
    // The class needs an accessible no-argument constructor, and the cast fails for anything that
    // is not a Module.
    val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
    // The lambda receives every event the module sends, which is why events appear in the output
    // between the call lines that caused them.
    host = ModuleHost(module, RuntimeEnvironment.getApplication()) { name, body -> println("  event $name $body") }
    println("OnCreate of ${host.name}")
    // OnCreate runs here, before any function can be called.
    host.create()
    return host
  }

  private fun call(name: String, vararg args: Any?): Any? {
    println("$name(${args.joinToString()})")
    // The spread passes each argument separately, as JavaScript arguments would arrive, and
    // numbers are given as Double, the type JavaScript numbers have.
    val result = host.call(name, *args)
    println("  -> $result")
    return result
  }

  private fun waitFor(what: String) {
    println("(waiting $what)")
    // The real-time sleep gives other threads time to finish their work. Idling the main looper
    // for 600 ms then runs whatever they posted to it, including posts delayed by up to that long.
    Thread.sleep(500)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
  }

  @Test
  fun run() {
    load()
    // Everything up to the backend block runs before writeRestaurantData signs anyone in.
    call("getExpoSqliteDatabasePath")
    call("setBadgeCount", 3.0)
    call("setBadgeCount", 0.0)
    // Rows are given as an id plus a data map, with times as Double seconds.
    call("bulkUpsertChatrooms", listOf(mapOf("id" to "local-1", "data" to mapOf("name" to "Table 4", "lastMessageTSManager" to 1_700_000_050.0))))
    call("getChatroomsFromNative", 10.0)
    call("bulkUpsertMessages", listOf(mapOf("id" to "local-m1", "chatroomId" to "local-1", "data" to mapOf("text" to "Hello", "sentAt" to 1_700_000_050.0))))
    call("getMessagesFromNative", "local-1", 10.0)
    call("truncateSQLiteForLogout")

    // use closes the backend when the block ends, even on an exception, and the API base URL
    // property is pointed at it before anything is seeded.
    ChatBackendServer().use { backend ->
      System.setProperty("talroza.apiBaseUrl", backend.baseUrl)
      writeRestaurantData(backend)
      call("performInitialSync")
      call("getChatroomsFromNative", 10.0)
      call("fetchChatroomsFromFirebase", 10.0, "manager-1")
      // With null instead of a manager id, the fetch is not restricted to manager-1's chatrooms,
      // and the limit of two caps the result.
      call("fetchChatroomsFromFirebase", 2.0, null)
      // The list mixes ordinary chatrooms with the followup f-1, whose messages live under
      // followup-chatrooms. The order given decides which chatrooms form the priority group.
      call("performMessagesSync", listOf("c-recent", "f-1", "c-pinned"))
      // The completion event is coalesced rather than sent during the call, so the run waits for
      // it before reading the messages back.
      waitFor("for the coalesced messagesSyncComplete")
      call("getMessagesFromNative", "c-recent", 10.0)

      // Selecting c-pinned and then moving its lastMessageTSManager forward makes the next initial
      // sync pick it up again. The print afterwards shows the unread counts that sync left in
      // Firestore.
      call("setSelectedChatroomId", "c-pinned")
      FirebaseFirestore.getInstance().collection("chatrooms").document("c-pinned")
        .update("lastMessageTSManager", Timestamp(1_700_000_500, 0))
      call("performInitialSync")
      val pinned = FirebaseFirestore.getInstance().collection("chatrooms").get().result.documents.first { it.id == "c-pinned" }
      println("Firestore unreadMessagesByUserId of c-pinned: ${pinned.data!!["unreadMessagesByUserId"]}")
      // An empty id clears the selection, so later syncs leave unread counts as Firestore has
      // them.
      call("setSelectedChatroomId", "")

      // Between start and stop, each of the three writes below should print chatroomUpdate events.
      call("startFirestoreListener")
      println("(new messages arrive in c-recent, then in the followup f-1, and a new followup chatroom)")
      FirebaseFirestore.getInstance().collection("chatrooms").document("c-recent")
        .update("lastMessageTSManager", Timestamp(1_700_000_600, 0))
      FirebaseFirestore.getInstance().collection("followup-chatrooms").document("f-1")
        .update("lastMessageTSManager", Timestamp(1_700_000_620, 0))
      // set creates f-2 rather than updating it, so it reaches the listener as a followup not seen
      // before.
      FirebaseFirestore.getInstance().collection("followup-chatrooms").document("f-2").set(
        mapOf("type" to "followup-chatroom", "managerUserIds" to listOf("manager-1"), "lastMessageTSManager" to Timestamp(1_700_000_650, 0))
      )
      call("stopFirestoreListener")
      // Written after the stop, this update should print no chatroomUpdate.
      FirebaseFirestore.getInstance().collection("chatrooms").document("c-pinned")
        .update("lastMessageTSManager", Timestamp(1_700_000_700, 0))

      // false is passed through as the second argument. Only messages newer than those already
      // stored for c-recent are sent, so m3 should print a messageUpdate.
      call("startMessagesListener", "c-recent", false)
      println("(the customer writes in c-recent)")
      FirebaseFirestore.getInstance().collection("chatrooms").document("c-recent").collection("messages").document("m3")
        .set(mapOf("text" to "Can I book for 8?", "sentAt" to Timestamp(1_700_000_600, 0)))
      call("stopMessagesListener", "c-recent")
    }

    // Each of these is followed by waitFor, so that work left to other threads or the main looper
    // runs before the next read.
    call("resetSQLiteDatabase")
    waitFor("for the reset")
    call("getChatroomsFromNative", 10.0)
    call("wipeSQLiteNow")
    waitFor("for the wipe")
    // The row is written just before the wipe is scheduled, so the read after the second load
    // shows what became of it.
    call("bulkUpsertChatrooms", listOf(mapOf("id" to "local-2", "data" to mapOf("lastMessageTSManager" to 1_700_000_900.0))))
    call("scheduleWipeSQLiteOnNextLaunch")
    call("getChatroomsFromNative", 10.0)
    println("(next launch)")
    // Loading again creates a new module and reruns OnCreate on the same application and files,
    // which plays the part of the next launch.
    load()
    call("getChatroomsFromNative", 10.0)
  }

  /** A signed-in manager, four chatrooms (one pinned, one archived, one without participants), a followup, messages, a profile and a phone known only to the backend. */
  private fun writeRestaurantData(backend: ChatBackendServer) {
    // Signing in first gives the syncs a current user; without one they resolve early without
    // fetching.
    FirebaseAuth.getInstance().signIn("manager-1")
    val chatrooms = FirebaseFirestore.getInstance().collection("chatrooms")
    // Every chatroom belongs to resto-1 and manager-1 and starts with two unread messages for
    // manager-1. participants is added only when given, keyed by the customer id.
    fun chatroom(id: String, seconds: Long, customer: String, pinned: Boolean = false, archived: Boolean = false, participant: Map<String, Any>? = null) =
      chatrooms.document(id).set(
        mutableMapOf<String, Any>(
          "restoId" to "resto-1", "managerUserIds" to listOf("manager-1"), "customerUserIds" to listOf(customer),
          "pinnedByRestaurant" to pinned, "archivedByRestaurant" to archived, "lastMessageTSManager" to Timestamp(seconds, 0),
          "unreadMessagesByUserId" to mapOf("manager-1" to 2)
        ).apply { if (participant != null) put("participants", mapOf(customer to participant)) }
      )
    chatroom("c-pinned", 1_700_000_100, "cust-1", pinned = true, participant = mapOf("name" to "Ana", "profilePic" to "ana.png", "phoneNumber" to "+1 555 0101"))
    chatroom("c-recent", 1_700_000_300, "cust-2", participant = mapOf("name" to "Ben", "profilePic" to "ben.png"))
    chatroom("c-archived", 1_700_000_400, "cust-5", archived = true, participant = mapOf("name" to "Eve"))
    // Without a participants entry, this chatroom's name and picture come from the user-profiles
    // entry for cust-3 written below.
    chatroom("c-noparticipants", 1_700_000_250, "cust-3")
    // c-recent's participant has no phone number, so its phone comes only from the backend, keyed
    // by chatroom id.
    backend.putPhone("c-recent", "+1 555 0202")
    FirebaseDatabase.getInstance().getReference("user-profiles").child("cust-3").setValue(mapOf("name" to "Cleo", "profilePic" to "cleo.png"))
    FirebaseFirestore.getInstance().collection("followup-chatrooms").document("f-1").set(
      mapOf(
        "type" to "followup-chatroom", "restoId" to "resto-1", "managerUserIds" to listOf("manager-1"), "createdByUserId" to "cust-4",
        "participants" to mapOf("cust-4" to mapOf("name" to "Dan", "profilePic" to "dan.png")), "lastMessageTSManager" to Timestamp(1_700_000_200, 0)
      )
    )
    // c-recent gets two messages and f-1 gets one, each under its document's messages
    // subcollection, for the messages sync to fetch.
    chatrooms.document("c-recent").collection("messages").document("m1").set(mapOf("text" to "Hi!", "sentAt" to Timestamp(1_700_000_280, 0)))
    chatrooms.document("c-recent").collection("messages").document("m2").set(mapOf("text" to "Open tonight?", "sentAt" to Timestamp(1_700_000_300, 0)))
    FirebaseFirestore.getInstance().collection("followup-chatrooms").document("f-1").collection("messages").document("f1-m1")
      .set(mapOf("text" to "Thanks for the visit", "sentAt" to Timestamp(1_700_000_200, 0)))
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      // JUnit runs this class so the example can start from main. Each failure's trace is printed,
      // and the exit code is 1 on any failure and 0 otherwise.
      val result = JUnitCore.runClasses(BackgroundSyncExample::class.java)
      result.failures.forEach { println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
