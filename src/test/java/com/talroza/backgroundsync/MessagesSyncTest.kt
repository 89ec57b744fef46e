/*
 * Robolectric tests for performMessagesSync, which reads the messages of the given chatrooms from
 * Firestore and stores them in the module's local database. Each test signs in first and writes
 * its messages under a random chatroom id, so its documents stay apart from those of other tests.
 * The tests check the returned totals, the stored rows, the order of progress events, fetching
 * only newer messages on later runs, the switch to the followup collection, and a single
 * messagesSyncComplete after two close runs.
 */
package com.talroza.backgroundsync

import android.os.Looper
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagesSyncTest : ModuleTestHost() {
  private val chatroomId = "chatroom-" + UUID.randomUUID()

  @Before
  fun signIn() = FirebaseAuth.getInstance().signIn("manager")

  /**
   * Writes a message at collection/chatroomId/messages/chatroomId-id whose text is the id and
   * whose sentAt is a Timestamp of whole seconds.
   */
  private fun message(collection: String, id: String, seconds: Long) =
    FirebaseFirestore.getInstance().collection(collection).document(chatroomId).collection("messages").document("$chatroomId-$id")
      .set(mapOf("text" to id, "sentAt" to Timestamp(seconds, 0)))

  private fun storedIds(host: expo.modules.kotlin.ModuleHost) =
    (host.call("getMessagesFromNative", chatroomId, 50.0) as List<*>).map { (it as Map<*, *>)["id"] }

  @Test
  fun messagesSyncStoresEachChatroomsMessagesAndReportsThePriorityOnes() {
    message("chatrooms", "m1", 1_700_000_100)
    message("chatrooms", "m2", 1_700_000_200)
    val host = start()
    val others = (1..10).map { "empty-$it-$chatroomId" }
    // One chatroom with two messages plus ten ids that have none gives totals of 11 chatrooms and
    // 2 messages.
    assertEquals(mapOf("totalChatrooms" to 11, "totalMessages" to 2), host.call("performMessagesSync", listOf(chatroomId) + others))

    val stored = host.call("getMessagesFromNative", chatroomId, 50.0) as List<*>
    // The stored data gains id, chatroomId and a millisecond timestamp: 1,700,000,200 s becomes
    // the Long 1,700,000,200,000. sentAt comes back in seconds as an Int, and the row's own
    // timestamp is a Double.
    assertEquals(
      mapOf(
        "id" to "$chatroomId-m2",
        "data" to mapOf("text" to "m2", "sentAt" to 1_700_000_200, "id" to "$chatroomId-m2", "chatroomId" to chatroomId, "timestamp" to 1_700_000_200_000L),
        "timestamp" to 1_700_000_200.0
      ),
      stored[0]
    )
    assertEquals(2, stored.size)
    val names = events.map { it.first }.filter { it != "nativeDebug" }
    // Progress for the first chatroom, then priorityMessagesReady, nine more progress events,
    // priorityMessagesSyncComplete, and progress for the eleventh. So the first ten chatrooms form
    // the priority batch, matching its totals of 10 chatrooms and 2 messages.
    assertEquals(listOf("messagesSyncProgress", "priorityMessagesReady") + List(9) { "messagesSyncProgress" } + "priorityMessagesSyncComplete" + "messagesSyncProgress", names)
    assertEquals(mapOf("chatroomId" to chatroomId, "processed" to 1, "total" to 11, "messages" to 2), events("messagesSyncProgress")[0])
    assertEquals(listOf(mapOf("totalChatrooms" to 10, "totalMessages" to 2)), events("priorityMessagesSyncComplete"))
  }

  @Test
  fun aSecondRunFetchesOnlyNewerMessages() {
    message("chatrooms", "m1", 1_700_000_100)
    val host = start()
    // The first run stores m1. The second finds nothing newer and reports 0 messages, and only m2
    // is fetched once it is added.
    host.call("performMessagesSync", listOf(chatroomId))
    assertEquals(mapOf("totalChatrooms" to 1, "totalMessages" to 0), host.call("performMessagesSync", listOf(chatroomId)))
    message("chatrooms", "m2", 1_700_000_200)
    assertEquals(mapOf("totalChatrooms" to 1, "totalMessages" to 1), host.call("performMessagesSync", listOf(chatroomId)))
    assertEquals(listOf("$chatroomId-m2", "$chatroomId-m1"), storedIds(host))
  }

  @Test
  fun aLocalFollowupChatroomSyncsFromTheFollowupCollection() {
    message("followup-chatrooms", "f1", 1_700_000_100)
    // A newer message in the chatrooms collection under the same id must be ignored once the local
    // row marks the chatroom as a followup-chatroom.
    message("chatrooms", "wrong", 1_700_000_200)
    val host = start()
    host.call("bulkUpsertChatrooms", listOf(mapOf("id" to chatroomId, "data" to mapOf("type" to "followup-chatroom"))))
    host.call("performMessagesSync", listOf(chatroomId))
    assertEquals(listOf("$chatroomId-f1"), storedIds(host))
  }

  @Test
  fun closeRunsSendOneMessagesSyncComplete() {
    message("chatrooms", "m1", 1_700_000_100)
    val host = start()
    host.call("performMessagesSync", listOf(chatroomId))
    host.call("performMessagesSync", listOf(chatroomId, "other-$chatroomId"))
    // Advances the main looper 600 ms. Two runs in quick succession yield one messagesSyncComplete
    // carrying the second run's totals: 2 chatrooms and 0 messages.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    assertEquals(listOf(mapOf("totalChatrooms" to 2, "totalMessages" to 0)), events("messagesSyncComplete"))
  }
}
