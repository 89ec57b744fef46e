/*
 * Fetches new messages from Firestore for a list of chatrooms, stores them through the module and
 * reports progress as events. For each chatroom it asks for messages newer than the newest stored
 * one and turns each into a map with id, chatroomId and a millisecond timestamp. It hands each
 * non-empty batch to storeMessagesInSQLite. Events mark every chatroom, the first one and the end
 * of the priority group, and the completion goes through coalesceMessagesSyncComplete before the
 * promise resolves with the totals.
 */
package com.talroza.backgroundsync

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import expo.modules.kotlin.Promise
import kotlinx.coroutines.tasks.await

suspend fun performMessagesSync(module: BackgroundSyncModule, chatroomIds: List<String>, promise: Promise) {
    try {
        // Without a signed-in user, the promise resolves rather than rejects, and nothing is
        // fetched.
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        if (uid == null) {
            module.sendEvent(
                "nativeDebug",
                mapOf(
                    "message" to "Android messages sync skipped: no authenticated user",
                    "platform" to "Android"
                )
            )
            promise.resolve("No authenticated user")
            return
        }

        val firestore = FirebaseFirestore.getInstance()
        // The first chatrooms in the given order are the ones JS shows first.
        val priorityCount = minOf(10, chatroomIds.size)
        var processed = 0
        var totalMessages = 0
        var priorityMessages = 0

        for (chatroomId in chatroomIds) {
            var stored = 0
            try {
                // Same query as the messages listener: newest 200, only after the last local message.
                var q = firestore.collection(if (module.isFollowupChatroomLocal(chatroomId)) "followup-chatrooms" else "chatrooms")
                    .document(chatroomId)
                    .collection("messages")
                    .orderBy("sentAt", Query.Direction.DESCENDING)
                    .limit(200)
                // The local value is in milliseconds and the bound is in whole seconds, so
                // 1_100_500 ms becomes Timestamp(1_100, 0). A value of zero or less means nothing
                // is stored, and then no lower bound is applied.
                val lastLocalTimestamp = module.getLastLocalMessageTimestamp(chatroomId)
                if (lastLocalTimestamp > 0) q = q.whereGreaterThan("sentAt", Timestamp(lastLocalTimestamp / 1000, 0))
                val docs = q.get().await().documents
                // A Timestamp gives its milliseconds directly, while a Number is read as whole
                // seconds, so 1_700_000_050.9 becomes 1_700_000_050_000.
                val messages = docs.map { doc ->
                    val data = doc.data ?: emptyMap()
                    // Milliseconds from sentAt, then createdAt, then now, as bulkUpsertMessages reads them.
                    val timestamp = when (val ts = data["sentAt"] ?: data["createdAt"]) {
                        is Timestamp -> ts.toDate().time
                        is Number -> ts.toLong() * 1000L
                        else -> System.currentTimeMillis()
                    }
                    // The id, chatroomId and timestamp keys are written after the document fields,
                    // so they replace any fields with the same names.
                    val message = (normalizeFirestoreValue(data) as Map<*, *>).mapKeys { it.key.toString() }.toMutableMap()
                    message["id"] = doc.id
                    message["chatroomId"] = chatroomId
                    message["timestamp"] = timestamp
                    message
                }
                // An empty batch skips the store, and stored stays 0.
                if (messages.isNotEmpty()) module.storeMessagesInSQLite(messages)
                stored = messages.size
            } catch (e: Exception) {
                // One chatroom failing does not stop the others.
                module.sendEvent(
                    "nativeDebug",
                    mapOf(
                        "message" to "Android messages sync error for $chatroomId: ${e.message}",
                        "platform" to "Android"
                    )
                )
            }
            // A chatroom whose fetch failed still counts as processed, with 0 messages, so
            // progress moves on past it.
            processed++
            totalMessages += stored
            module.sendEvent(
                "messagesSyncProgress",
                mapOf(
                    "chatroomId" to chatroomId,
                    "processed" to processed,
                    "total" to chatroomIds.size,
                    "messages" to stored
                )
            )
            // With 3 ids, priorityMessagesReady follows the first and priorityMessagesSyncComplete
            // follows the third, carrying the sum stored for those three. With one id, both follow
            // it.
            if (processed <= priorityCount) {
                priorityMessages += stored
                if (processed == 1) {
                    module.sendEvent("priorityMessagesReady", mapOf("chatroomId" to chatroomId, "messages" to stored))
                }
                if (processed == priorityCount) {
                    module.sendEvent(
                        "priorityMessagesSyncComplete",
                        mapOf("totalChatrooms" to priorityCount, "totalMessages" to priorityMessages)
                    )
                }
            }
        }

        module.coalesceMessagesSyncComplete(processed, totalMessages)
        // processed equals the list size once the loop has finished.
        promise.resolve(mapOf("totalChatrooms" to processed, "totalMessages" to totalMessages))
    } catch (e: Exception) {
        // Only failures outside the per-chatroom step reach this catch and reject the promise.
        module.sendEvent(
            "nativeDebug",
            mapOf(
                "message" to "Android messages sync error: ${e.message}",
                "platform" to "Android"
            )
        )
        promise.reject("MESSAGES_SYNC_ERROR", e.message ?: "error", e)
    }
}
