/*
 * Tests the Firestore side of the background sync module under Robolectric. It covers fetching
 * chatrooms, initial sync and its saved timestamp, how userData is filled in, marking the selected
 * chatroom read, and the chatroom and messages listeners. Each test signs in a random manager,
 * points the module at a chat backend of its own and seeds Firestore. It then starts a host and
 * checks call results, sent events, stored rows and saved preferences. Document ids carry the
 * manager's id, so they do not collide with those written by other tests.
 */
package com.talroza.backgroundsync

import chatbackend.ChatBackendServer
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import expo.modules.kotlin.ModuleHost
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirestoreSyncTest : ModuleTestHost() {
  private val firestore = FirebaseFirestore.getInstance()
  /**
   * A random id per test instance keeps queries on managerUserIds to this test's documents.
   */
  private val uid = "manager-" + UUID.randomUUID()
  /**
   * The backend is created with the test instance and closed after the test.
   */
  private val backend = ChatBackendServer()

  @Before
  fun signIn() {
    FirebaseAuth.getInstance().signIn(uid)
    // Points the module's API base URL property at this test's backend.
    System.setProperty("talroza.apiBaseUrl", backend.baseUrl)
  }

  @After
  fun stopBackend() = backend.close()

  /** Ids unique to this test, as the stand-in Firestore lives as long as the JVM. */
  private fun id(name: String) = "$uid-$name"

  /**
   * The defaults make a chatroom open, unpinned and managed by this test's manager. Fields passed
   * in replace the defaults, since the right side of + wins for equal keys.
   */
  private fun chatroom(name: String, seconds: Long, vararg fields: Pair<String, Any>) =
    firestore.collection("chatrooms").document(id(name)).set(
      mapOf(
        "managerUserIds" to listOf(uid), "archivedByRestaurant" to false, "pinnedByRestaurant" to false,
        "lastMessageTSManager" to Timestamp(seconds, 0)
      ) + fields
    )

  private fun followup(name: String, seconds: Long, vararg fields: Pair<String, Any>) =
    firestore.collection("followup-chatrooms").document(id(name)).set(
      mapOf("type" to "followup-chatroom", "managerUserIds" to listOf(uid), "lastMessageTSManager" to Timestamp(seconds, 0)) + fields
    )

  /**
   * Gives restoId and customerUserIds for a customer, plus a participants entry only when one is
   * given, ready to spread into the chatroom fields.
   */
  private fun customer(name: String, participant: Map<String, Any>?) = arrayOf(
    "restoId" to "resto", "customerUserIds" to listOf(id(name))
  ) + listOfNotNull(participant?.let { "participants" to mapOf(id(name) to it) })

  /**
   * Reads up to 100 stored chatrooms and keys them by id.
   */
  private fun stored(host: ModuleHost) =
    (host.call("getChatroomsFromNative", 100.0) as List<*>).map { it as Map<*, *> }.associateBy { it["id"] as String }

  private fun storedData(host: ModuleHost, name: String) = stored(host).getValue(id(name))["data"] as Map<*, *>

  private fun firestoreData(collection: String, name: String) =
    firestore.collection(collection).get().result.documents.first { it.id == id(name) }.data!!

  @Test
  fun fetchChatroomsFromFirebaseGivesAManagersOpenChatroomsPinnedFirst() {
    // Pinned chatrooms come first, then the newest lastMessageTSManager, with archived ones left
    // out and the list cut to the limit. So old-pinned at 100 leads newest at 300 and middle at
    // 200. With null, other tests' chatrooms may appear, so only the size and the id type are
    // checked.
    chatroom("old-pinned", 100, "pinnedByRestaurant" to true)
    chatroom("newest", 300)
    chatroom("middle", 200)
    chatroom("archived", 400, "archivedByRestaurant" to true)
    val host = start()
    val mine = host.call("fetchChatroomsFromFirebase", 3.0, uid) as List<*>
    assertEquals(listOf("old-pinned", "newest", "middle").map(::id), mine.map { (it as Map<*, *>)["id"] })
    val anyone = host.call("fetchChatroomsFromFirebase", 2.0, null) as List<*>
    assertEquals(2, anyone.size)
    assertEquals(listOf(true, true), anyone.map { (it as Map<*, *>)["id"] is String })
  }

  @Test
  fun initialSyncStoresChatroomsAndFollowupsThenOnlyNewerOnes() {
    chatroom("a", 1_700_000_000)
    followup("f", 1_700_000_200)
    val host = start()
    host.call("bulkUpsertChatrooms", listOf(mapOf("id" to "upserted", "data" to mapOf("lastMessageTSManager" to 1_700_000_100.0))))
    // The row upserted by hand is not counted, but both Firestore documents are, and the saved
    // timestamp becomes the newest, 1_700_000_200.
    assertEquals("Initial sync completed: 2 chatrooms", host.call("performInitialSync"))
    // The ready event reports one chatroom synced, and the complete event reports both.
    assertEquals(listOf(mapOf("totalSynced" to 1)), events("initialSyncReady"))
    assertEquals(listOf(mapOf("totalSynced" to 2)), events("initialSyncComplete"))
    assertEquals(1_700_000_200L, preferences.getLong("LastChatroomSyncTS", 0))
    // Stored rows come back newest first with times in seconds, with the hand-upserted row between
    // the two synced ones.
    assertEquals(
      listOf(id("f") to 1_700_000_200.0, "upserted" to 1_700_000_100.0, id("a") to 1_700_000_000.0),
      (host.call("getChatroomsFromNative", 10.0) as List<*>).map { (it as Map<*, *>)["id"] to it["lastMessageTSManager"] }
    )

    chatroom("b", 1_700_000_300)
    // Only b, newer than the saved 1_700_000_200, is synced, and the saved timestamp moves to its
    // 1_700_000_300.
    assertEquals("Initial sync completed: 1 chatrooms", host.call("performInitialSync"))
    assertEquals(1_700_000_300L, preferences.getLong("LastChatroomSyncTS", 0))
  }

  @Test
  fun initialSyncFallsBackToFullSyncsAndDropsAFruitlessTimestamp() {
    chatroom("a", 100)
    val host = start()
    // A saved timestamp later than every document still yields a sync of a, and the saved value
    // becomes a's 100.
    preferences.edit().putLong("LastChatroomSyncTS", 1_800_000_000).commit()
    assertEquals("Initial sync completed: 1 chatrooms", host.call("performInitialSync"))
    assertEquals(100L, preferences.getLong("LastChatroomSyncTS", 0))

    // A followup at 50, older than the saved 100, is still stored by the next sync.
    followup("f", 50)
    assertEquals("Initial sync completed: 1 chatrooms", host.call("performInitialSync"))
    assertEquals(setOf(id("a"), id("f")), stored(host).keys)
    // A sync that stores nothing removes the saved timestamp altogether.
    assertEquals("Initial sync completed: 0 chatrooms", host.call("performInitialSync"))
    assertFalse(preferences.contains("LastChatroomSyncTS"))
  }

  @Test
  fun initialSyncWithNobodySignedInResolvesWithoutSyncing() {
    // Signed out, the call resolves with a message and sends no completion event.
    FirebaseAuth.getInstance().signOut()
    assertEquals("No authenticated user", start().call("performInitialSync"))
    assertEquals(emptyList<Any>(), events("initialSyncComplete"))
  }

  @Test
  fun initialSyncEnrichesFromParticipantsProfilesAndTheBackend() {
    // userData comes from four sources. A followup uses the participant named by createdByUserId,
    // and a participant may carry its own phone. A participant without a phone gets one from the
    // backend by chatroom id, and with no participant, name and picture come from user-profiles in
    // the Realtime Database.
    followup("followup", 400, "createdByUserId" to id("dan"), "participants" to mapOf(id("dan") to mapOf("name" to "Dan", "profilePic" to "dan.png")))
    chatroom("with-phone", 300, *customer("ana", mapOf("name" to "Ana", "profilePic" to "ana.png", "phoneNumber" to "+1 101")))
    chatroom("backend-phone", 200, *customer("ben", mapOf("name" to "Ben", "profilePic" to "ben.png")))
    chatroom("profile", 100, *customer("cleo", null))
    FirebaseDatabase.getInstance().getReference("user-profiles").child(id("cleo")).setValue(mapOf("name" to "Cleo", "profilePic" to "cleo.png"))
    backend.putPhone(id("backend-phone"), "+1 202")
    backend.putPhone(id("profile"), "+1 303")
    val host = start()
    host.call("performInitialSync")
    assertEquals(mapOf("name" to "Dan", "profilePic" to "dan.png"), storedData(host, "followup")["userData"])
    assertEquals(mapOf("name" to "Ana", "profilePic" to "ana.png", "phoneNumber" to "+1 101"), storedData(host, "with-phone")["userData"])
    assertEquals(mapOf("name" to "Ben", "profilePic" to "ben.png", "phoneNumber" to "+1 202"), storedData(host, "backend-phone")["userData"])
    assertEquals(mapOf("name" to "Cleo", "profilePic" to "cleo.png", "phoneNumber" to "+1 303"), storedData(host, "profile")["userData"])
    // _id repeats the document id inside the stored data.
    assertEquals(id("profile"), storedData(host, "profile")["_id"])
  }

  @Test
  fun aMissingPhoneComesFromTheStoredRowThenTheCacheBeforeTheBackend() {
    chatroom("first", 200, *customer("ben", mapOf("name" to "Ben")))
    chatroom("second", 100, *customer("ben", mapOf("name" to "Ben")))
    backend.putPhone(id("first"), "+1 202")
    // The first sync stores the backend's number for first, and second, which has the same
    // customer but no backend entry, gets that same number.
    start().call("performInitialSync")

    // After the backend number changes and first is rewritten, a new host still stores the old
    // number, since the phone already in the stored row wins over the backend.
    backend.putPhone(id("first"), "+1 999")
    chatroom("first", 300, *customer("ben", mapOf("name" to "Ben")))
    val host = start()
    host.call("performInitialSync")
    assertEquals("+1 202", (storedData(host, "first")["userData"] as Map<*, *>)["phoneNumber"])
    assertEquals("+1 202", (storedData(host, "second")["userData"] as Map<*, *>)["phoneNumber"])
  }

  @Test
  fun theSelectedChatroomIsStoredAndMarkedReadUntilTheSelectionIsCleared() {
    chatroom("c", 100, "unreadMessagesByUserId" to mapOf(uid to 3))
    followup("f", 200, "unreadMessagesByUserId" to mapOf(uid to 2))
    val host = start()
    // Selecting c before the sync makes the sync zero this manager's unread count for c, both in
    // the stored row and in Firestore, while f keeps 2.
    host.call("setSelectedChatroomId", id("c"))
    host.call("performInitialSync")
    assertEquals(mapOf(uid to 0), storedData(host, "c")["unreadMessagesByUserId"])
    assertEquals(mapOf(uid to 0), firestoreData("chatrooms", "c")["unreadMessagesByUserId"])
    assertEquals(mapOf(uid to 2), storedData(host, "f")["unreadMessagesByUserId"])

    // A selected followup is zeroed in followup-chatrooms.
    host.call("setSelectedChatroomId", id("f"))
    followup("f", 300, "unreadMessagesByUserId" to mapOf(uid to 2))
    host.call("performInitialSync")
    assertEquals(mapOf(uid to 0), firestoreData("followup-chatrooms", "f")["unreadMessagesByUserId"])

    // An empty id clears the selection, so the next sync keeps the new count of 5.
    host.call("setSelectedChatroomId", "")
    chatroom("c", 400, "unreadMessagesByUserId" to mapOf(uid to 5))
    host.call("performInitialSync")
    assertEquals(mapOf(uid to 5), storedData(host, "c")["unreadMessagesByUserId"])
  }

  @Test
  fun theFirestoreListenerSendsTheLatestChatroomAndFollowupUntilStopped() {
    chatroom("pinned", 100, "pinnedByRestaurant" to true)
    chatroom("other", 200)
    followup("f1", 100)
    val host = start()
    // On start, the listener sends one update for other, the later of the two chatrooms, and one
    // for f1, while pinned gets none.
    host.call("startFirestoreListener")
    val updates = { events("chatroomUpdate").map { it["type"] to it["id"] } }
    assertEquals(listOf("updated" to id("other"), "updated" to id("f1")), updates())

    // Each later write sends another update, including one for a followup not seen before, and
    // each event's changes carry the document id.
    chatroom("other", 300)
    followup("f1", 150)
    followup("f2", 400)
    assertEquals(listOf(id("other"), id("f1"), id("other"), id("f1"), id("f2")), updates().map { it.second })
    assertEquals(id("other"), (events("chatroomUpdate")[2]["changes"] as Map<*, *>)["id"])

    // After the stop, writes to chatrooms and followups add no events, so the count stays at 5.
    host.call("stopFirestoreListener")
    chatroom("other", 500)
    followup("f3", 600)
    assertEquals(5, updates().size)
  }

  @Test
  fun theMessagesListenerSendsMessagesNewerThanTheStoredOnesUntilStopped() {
    val messages = firestore.collection("chatrooms").document(id("c")).collection("messages")
    messages.document(id("old")).set(mapOf("text" to "old", "sentAt" to Timestamp(900, 0)))
    messages.document(id("new")).set(mapOf("text" to "new", "sentAt" to Timestamp(1_100, 0)))
    val host = start()
    // The stored message at 1_000 seconds sets the lower bound. So old at 900 is never sent, new
    // at 1_100 is sent on start, and newer at 1_200 when it is written, with timestamps as Double
    // seconds.
    host.call("bulkUpsertMessages", listOf(mapOf("id" to id("stored"), "chatroomId" to id("c"), "data" to mapOf("sentAt" to 1_000.0))))
    host.call("startMessagesListener", id("c"), false)
    messages.document(id("newer")).set(mapOf("text" to "newer", "sentAt" to Timestamp(1_200, 0)))
    assertEquals(
      listOf(id("new") to 1_100.0, id("newer") to 1_200.0),
      events("messageUpdate").map { it["id"] to it["timestamp"] }
    )

    // Stopping the listener for c ends the events, so newest adds none.
    host.call("stopMessagesListener", id("c"))
    messages.document(id("newest")).set(mapOf("text" to "newest", "sentAt" to Timestamp(1_300, 0)))
    assertEquals(2, events("messageUpdate").size)
  }
}
