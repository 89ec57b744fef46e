/*
 * Copies the signed-in manager's chatrooms and follow-up chatrooms from Firestore into local
 * storage through the module, then saves a resume point in SharedPreferences. The stored seconds
 * value picks between a full sync and an incremental one, and is dropped when the local database
 * is empty. Two paged loops, one per collection, share a budget of 10000 documents and pass every
 * page to a nested ingest routine. That routine turns timestamps into seconds and tracks the
 * newest one. Progress goes to JS as module events, and the Expo promise is resolved on success or
 * with no user, and rejected on any exception.
 */
package com.talroza.backgroundsync

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import expo.modules.kotlin.Promise
import kotlinx.coroutines.delay
import kotlinx.coroutines.tasks.await

suspend fun performInitialSync(module: BackgroundSyncModule, promise: Promise) {
    try {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        // With no signed-in user the promise resolves instead of rejecting, and the stored
        // timestamp is left untouched.
        if (uid == null) {
            module.sendEvent(
                "nativeDebug",
                mapOf(
                    "message" to "Android initial sync skipped: no authenticated user",
                    "platform" to "Android"
                )
            )
            promise.resolve("No authenticated user")
            return
        }

        // If both contexts are null, the !! throws; the catch below turns that into a SYNC_ERROR
        // rejection.
        val context = module.appContext.reactContext ?: module.appContext.currentActivity!!
        val preferences = context.getSharedPreferences("BackgroundSync", Context.MODE_PRIVATE)

        val firestore = FirebaseFirestore.getInstance()
        // Read sync timestamp from SharedPreferences (not SQLite)
        var lastSyncSeconds = preferences.getLong(module.lastChatroomSyncKey, 0L)
        // The stored value is whole seconds, so it is rebuilt with zero nanoseconds; a missing key
        // reads as 0 and means a full sync.
        var sinceTs: com.google.firebase.Timestamp? = if (lastSyncSeconds > 0) com.google.firebase.Timestamp(lastSyncSeconds, 0) else null

        module.sendEvent(
            "nativeDebug",
            mapOf(
                "message" to "🔍 Android: performInitialSync - lastSyncSeconds=$lastSyncSeconds, sinceTs=${if (sinceTs != null) "EXISTS" else "NULL"}",
                "platform" to "Android"
            )
        )

        // Check if database is empty but timestamp exists
        if (sinceTs != null && lastSyncSeconds > 0L) {
            // Keeping the timestamp with an empty database would fetch only rooms newer than it,
            // so older rooms would never reach local storage.
            val dbEmpty = module.isDatabaseEmpty()
            module.sendEvent(
                "nativeDebug",
                mapOf(
                    "message" to "🔍 Android: Database empty check = $dbEmpty",
                    "platform" to "Android"
                )
            )
            if (dbEmpty) {
                // Database is empty but we have a timestamp - clear timestamp to force full sync
                module.sendEvent(
                    "nativeDebug",
                    mapOf(
                        "message" to "⚠️ Android: Database is empty but incremental sync timestamp exists - clearing timestamp before sync",
                        "platform" to "Android"
                    )
                )
                preferences.edit().remove(module.lastChatroomSyncKey).apply()
                // The locals are reset as well as the preference, so this run queries without a
                // lower bound and maxSeenSeconds starts from 0.
                lastSyncSeconds = 0L
                sinceTs = null
            }
        }

        // Track max seen timestamp during the sync
        var maxSeenSeconds = lastSyncSeconds
        var totalSynced = 0
        var didFetch = false
        // The budget is shared by both phases; after 9990 chatrooms, take is minOf(75, 10) = 10.
        val pageSize = 75
        val maxTotal = 10000

        // This closure updates maxSeenSeconds, totalSynced and didFetch in the enclosing function,
        // so both phases add to the same totals.
        suspend fun ingestDocs(docs: List<DocumentSnapshot>) {
            val chatrooms = docs.map { doc ->
                val data = (doc.data ?: emptyMap()).toMutableMap()
                data["id"] = doc.id
                // last message timestamp
                val ts = data["lastMessageTSManager"]
                // A missing or unrecognised value becomes 0, which is stored as is and never
                // raises maxSeenSeconds.
                val lastSec = when (ts) {
                    is com.google.firebase.Timestamp -> ts.seconds
                    is Number -> ts.toLong()
                    else -> 0L
                }
                data["lastMessageTSManager"] = lastSec
                if (lastSec > maxSeenSeconds) maxSeenSeconds = lastSec
                data
            }
            module.storeChatroomsInSQLiteEnriched(chatrooms, false)
            totalSynced += chatrooms.size
            // Notify JS after the first successful ingest
            if (!didFetch) {
                didFetch = true
                // This fires once per run, after the first non-empty page, so its totalSynced is
                // only that page's size.
                module.sendEvent("initialSyncReady", mapOf("totalSynced" to totalSynced))
            }
        }

        // Phase 1: chatrooms
        var lastChatDoc: DocumentSnapshot? = null
        while (totalSynced < maxTotal) {
            val remaining = maxTotal - totalSynced
            val take = minOf(pageSize, remaining)
            var q = firestore.collection("chatrooms")
                .whereArrayContains("managerUserIds", uid)
                .whereEqualTo("archivedByRestaurant", false)
                .orderBy("lastMessageTSManager", com.google.firebase.firestore.Query.Direction.DESCENDING)
                .orderBy("pinnedByRestaurant", com.google.firebase.firestore.Query.Direction.DESCENDING)
                .limit(take.toLong())
            // The filter is strictly greater, so a room whose timestamp has the same second and
            // zero nanoseconds is skipped, while one in the same second with nanoseconds above
            // zero is fetched again.
            if (sinceTs != null) q = q.whereGreaterThan("lastMessageTSManager", sinceTs)
            // The cursor continues after the previous page's last document in the same ordering.
            if (lastChatDoc != null) q = q.startAfter(lastChatDoc)
            val snap = q.get().await()
            val docs = snap.documents
            if (docs.isEmpty()) break
            ingestDocs(docs)
            lastChatDoc = docs.lastOrNull()
            // A page shorter than pageSize counts as the last one; a budget-limited page of 10
            // also stops here.
            if (docs.size < pageSize) break
            delay(10L)
        }

        // Phase 2: followup-chatrooms (fallback to full sync if no followups locally)
        var sinceFollowup = sinceTs
        val hasFollowups = module.hasFollowupChatrooms()
        // Only the follow-up phase loses its lower bound here, while the chatroom phase above
        // stays incremental.
        if (sinceTs != null && !hasFollowups) {
            module.sendEvent(
                "nativeDebug",
                mapOf(
                    "message" to "⚠️ Android: Incremental sync active but no followup chatrooms found - forcing full sync for followup chatrooms",
                    "platform" to "Android"
                )
            )
            sinceFollowup = null
        }

        var lastFuDoc: DocumentSnapshot? = null
        // Because totalSynced carries over from phase 1, this loop does not run at all if
        // chatrooms used the whole budget.
        while (totalSynced < maxTotal) {
            val remaining = maxTotal - totalSynced
            val take = minOf(pageSize, remaining)
            var q2 = firestore.collection("followup-chatrooms")
                .whereArrayContains("managerUserIds", uid)
                .orderBy("lastMessageTSManager", com.google.firebase.firestore.Query.Direction.DESCENDING)
                .limit(take.toLong())
            if (sinceFollowup != null) q2 = q2.whereGreaterThan("lastMessageTSManager", sinceFollowup)
            if (lastFuDoc != null) q2 = q2.startAfter(lastFuDoc)
            val snap2 = q2.get().await()
            val docs2 = snap2.documents
            if (docs2.isEmpty()) break
            ingestDocs(docs2)
            lastFuDoc = docs2.lastOrNull()
            if (docs2.size < pageSize) break
            delay(10L)
        }

        // Save new max timestamp if any
        module.sendEvent(
            "nativeDebug",
            mapOf(
                "message" to "🔍 Android: Sync complete - totalSynced=$totalSynced, had timestamp=${sinceTs != null}, maxSeenSeconds=$maxSeenSeconds",
                "platform" to "Android"
            )
        )

        // If incremental sync returned zero results, clear the timestamp
        // so the next sync will be a full sync
        if (totalSynced == 0 && sinceTs != null) {
            module.sendEvent(
                "nativeDebug",
                mapOf(
                    "message" to "⚠️ Android: Incremental sync returned 0 results - clearing timestamp to force full sync next time",
                    "platform" to "Android"
                )
            )
            // Here sinceTs is the value after any empty-database reset, so a run that was forced
            // to full sync never takes this branch.
            preferences.edit().remove(module.lastChatroomSyncKey).apply()
        } else {
            module.sendEvent(
                "nativeDebug",
                mapOf(
                    "message" to "💾 Android: Persisting sync timestamp: $maxSeenSeconds",
                    "platform" to "Android"
                )
            )
            // maxSeenSeconds starts from lastSyncSeconds, so this never moves the timestamp
            // backwards; a full sync that finds nothing writes 0.
            preferences.edit().putLong(module.lastChatroomSyncKey, maxSeenSeconds).apply()
        }
        module.sendEvent("initialSyncComplete", mapOf("totalSynced" to totalSynced))
        promise.resolve("Initial sync completed: $totalSynced chatrooms")

    } catch (e: Exception) {
        module.sendEvent(
            "nativeDebug",
            mapOf(
                "message" to "Android initial sync error: ${e.message}",
                "platform" to "Android"
            )
        )
        // Pages already ingested stay stored, but the timestamp is not updated, so the next run
        // starts again from the old resume point.
        promise.reject("SYNC_ERROR", e.message ?: "error", e)
    }
}
