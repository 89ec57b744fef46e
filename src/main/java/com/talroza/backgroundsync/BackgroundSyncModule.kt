/*
 * Mirrors chatrooms and messages between Firestore and a local SQLite database and reports changes
 * to JavaScript as module events. JavaScript calls the async functions in the definition block to
 * read rows, bulk-upsert rows, start or stop snapshot listeners, and truncate or reset storage.
 * The extension functions below share the module's fields: dbHelper and isDatabaseValid, guarded
 * by dbLock; caches filled by lookups against the Realtime Database and an HTTP API; and Handler
 * timers that batch ids into one event. OnCreate must run first, because dbHelper is lateinit.
 * resetDatabase clears isDatabaseValid at once and only later rebuilds the helper under the write
 * lock.
 */
package com.talroza.backgroundsync

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import com.google.firebase.Timestamp
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import me.leolin.shortcutbadger.ShortcutBadger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds all shared state for the sync module. The extension functions after the class read and
 * change these internal fields directly, so every field here is in effect shared mutable state.
 */
class BackgroundSyncModule : Module() {
  
  /**
   * Assigned in OnCreate and replaced by resetDatabase while it holds the write lock. Any access
   * before OnCreate throws UninitializedPropertyAccessException.
   */
  internal lateinit var dbHelper: ChatroomsDatabaseHelper
  /**
   * Registration for the single-document chatrooms query. startFirestoreListener replaces it, and
   * both stopFirestoreListener and resetDatabase remove it and set it to null.
   */
  internal var firestoreListener: ListenerRegistration? = null
  internal var firestoreFollowupListener: ListenerRegistration? = null
  /**
   * Keyed by chatroom id. startMessagesListener removes any existing registration for an id before
   * storing the new one, so each id has at most one live listener.
   */
  internal val messageListeners = mutableMapOf<String, ListenerRegistration>()
  /**
   * Null when JavaScript passes null or an empty string. storeChatroomsInSQLiteEnriched compares
   * each stored chatroom id against it to zero that chatroom's unread count.
   */
  internal var selectedChatroomId: String? = null
  
  // Database validity check
  @Volatile
  internal var isDatabaseValid: Boolean = true
  
  // Read-write lock for database operations
  internal val dbLock = ReentrantReadWriteLock()
  
  // User profile caches
  internal val userProfileCache = mutableMapOf<String, Map<String, Any?>>()
  /**
   * Keyed by customer user id, even though the phone is fetched with a chatroom id and a
   * restaurant id. Only non-null results are stored.
   */
  internal val phoneNumberCache = mutableMapOf<String, String>()
  /**
   * Keyed by booking id. It holds only the bookedUnder part of a booking, not the whole booking.
   */
  internal val bookedUnderCache = mutableMapOf<String, Map<String, Any?>>()
  
  // Chatrooms currently being enriched
  internal val enrichmentInProgress = mutableSetOf<String>()
  /**
   * A coroutine Mutex, so the suspending enrichment can guard enrichmentInProgress without
   * blocking a thread. It is held only around set membership changes, never across network calls.
   */
  internal val enrichmentMutex = Mutex()
  
  // Timers for coalescing new / updated chatroom events
  internal var newChatroomTimer: Handler? = null
  /**
   * Each coalesce call replaces the previous Handler after cancelling its pending callbacks. Only
   * the latest timer can fire.
   */
  internal var updatedChatroomTimer: Handler? = null
  /**
   * Guarded by synchronizing on the set itself. Being a set, an id reported several times inside
   * one window is sent once.
   */
  internal val coalescedNewChatroomIds = mutableSetOf<String>()
  internal val coalescedUpdatedChatroomIds = mutableSetOf<String>()
  /**
   * Length of the batching window. Each new batch restarts the window, so the event fires 500 ms
   * after the last batch, not after the first.
   */
  internal val chatroomEventCoalesceMs = 500L
  
  // Coalescing timer for messagesSyncComplete
  internal var messagesSyncCompleteTimer: Handler? = null
  /**
   * Overwritten, not added to, by each coalesceMessagesSyncComplete call. The event therefore
   * reports the totals from the last call in the window.
   */
  internal var pendingMessagesSyncCompleteTotalChatrooms = 0
  internal var pendingMessagesSyncCompleteTotalMessages = 0
  /**
   * Same 500 ms restart-on-each-call window as the chatroom events.
   */
  internal val messagesSyncCompleteCoalesceMs = 500L
  
  // OkHttpClient for background sync functions
  internal val httpClient = OkHttpClient.Builder()
    .connectTimeout(30, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .writeTimeout(30, TimeUnit.SECONDS)
    .build()
  
  // SharedPreferences keys
  internal val lastChatroomSyncKey = "LastChatroomSyncTS"
  /**
   * Set by scheduleWipeSQLiteOnNextLaunch and consumed, then cleared, in OnCreate.
   */
  internal val wipeSQLiteOnNextLaunchKey = "WipeSQLiteOnNextLaunch"
  /**
   * Stores the last timestamp migration that ran. Zero, the default, means none has run.
   */
  internal val timestampMigrationVersionKey = "TimestampMigrationVersion"
  /**
   * Written after migration 1 runs. runTimestampMigrations compares the stored value against the
   * literal 1, not against this field.
   */
  internal val currentMigrationVersion = 1

  /**
   * Everything declared in this block is registered with Expo when the module loads.
   */
  override fun definition() = ModuleDefinition {
    Name("BackgroundSyncModule")

    // The sendEvent calls in this file use chatroomUpdate, newChatroom, messageUpdate,
    // nativeDebug, messagesSyncComplete and databaseReset. All of them must stay listed here.
    Events("chatroomUpdate", "newChatroom", "messageUpdate", "nativeDebug", "initialSyncReady", "initialSyncComplete", "priorityMessagesReady", "messagesSyncProgress", "priorityMessagesSyncComplete", "messagesSyncComplete", "databaseReset")

    // Initialize database when module is created
    OnCreate {
      // Prefers the React context and falls back to the current activity. The `!!` throws if both
      // are null.
      val context = appContext.reactContext ?: appContext.currentActivity!!
      
      // Check if SQLite should be wiped on next launch
      val preferences = context.getSharedPreferences("BackgroundSync", Context.MODE_PRIVATE)
      // The wipe runs before dbHelper is created, so no connection from this module holds the
      // files open while they are deleted.
      if (preferences.getBoolean(wipeSQLiteOnNextLaunchKey, false)) {
        // Deletes the main file and its WAL and SHM companions.
        removeDatabaseFiles(context)
        // The flag is cleared right after the wipe, so the wipe happens on one launch only.
        preferences.edit().putBoolean(wipeSQLiteOnNextLaunchKey, false).apply()
        // Also clear the last sync timestamp since we wiped the database
        preferences.edit().remove(lastChatroomSyncKey).apply()
      }
      
      // SQLiteOpenHelper opens the file lazily on the first readableDatabase or writableDatabase
      // call. This line alone does not create the file.
      dbHelper = ChatroomsDatabaseHelper(context)
      // Set before the corruption check and the migration. If the check calls resetDatabase, that
      // call sets this back to false at once, so the migration's isDatabaseEmpty returns false and
      // leaves the sync timestamp alone; the reset coroutine removes that timestamp itself.
      isDatabaseValid = true
      
      // Log database path for debugging
      val dbPath = ChatroomsDatabaseHelper.getExpoSqliteDatabasePath(context)
      // Sent only to the debug event stream. The corruption check and the timestamp migration
      // follow, in that order.
      sendEvent("nativeDebug", mapOf(
        "message" to "📁 Android: Database path: $dbPath",
        "platform" to "Android"
      ))
      
      // Check for corrupted database and recover if needed
      checkAndRecoverDatabaseIfCorrupted(context)
      
      // Run timestamp migrations if needed
      runTimestampMigrations(context, preferences)
    }

    // API: Set Badge Count (Android implementation using ShortcutBadger)
    AsyncFunction("setBadgeCount") { totalUnread: Int ->
      val context = appContext.reactContext ?: appContext.currentActivity!!
      // A positive count sets the launcher badge; zero or a negative count removes it.
      if (totalUnread > 0) {
        ShortcutBadger.applyCount(context, totalUnread)
      } else {
        ShortcutBadger.removeCount(context)
      }
      // The string result only tells JavaScript that the call returned.
      return@AsyncFunction "ok"
    }

    // API: Set Selected Chatroom ID
    AsyncFunction("setSelectedChatroomId") { chatroomId: String? ->
      selectedChatroomId = if (chatroomId.isNullOrEmpty()) null else chatroomId
      // Holds no lock; the field is read later by the store path.
      return@AsyncFunction "ok"
    }

    // API: Get Chatrooms from Native SQLite
    AsyncFunction("getChatroomsFromNative") { limit: Int ->
      dbLock.read {
        // Returns an empty list while a reset is in progress, instead of touching a helper that is
        // about to be closed.
        if (!isDatabaseValid) return@AsyncFunction emptyList<Map<String, Any>>()
        
        // Opened under the read lock, so resetDatabase cannot close it mid-query.
        val readableDb = dbHelper.readableDatabase
        val chatrooms = mutableListOf<Map<String, Any>>()
        
        // Newest first by last_message_ts, capped at limit rows. limit is passed as the SQL LIMIT
        // text.
        val cursor: Cursor = readableDb.query(
          "chatrooms",
          arrayOf("id", "doc_data", "last_message_ts"),
          null,
          null,
          null,
          null,
          "last_message_ts DESC",
          limit.toString()
        )
        
        // Walks the rows in the order the query sorted them, so the returned list stays newest
        // first.
        while (cursor.moveToNext()) {
          val id = cursor.getString(0)
          val docDataJson = cursor.getString(1)
          // Stored in milliseconds by the upsert paths shown.
          val lastMessageTs = cursor.getLong(2)
          
          // A row whose doc_data does not parse still appears, with an empty data map, so the row
          // count matches the query.
          val data = try {
            JSONObject(docDataJson)
          } catch (e: Exception) {
            // Return empty JSONObject if parsing fails (corrupted data)
            JSONObject()
          }
          
          // Converts milliseconds to fractional seconds; for example, 1700000000123 becomes
          // 1700000000.123.
          chatrooms.add(mapOf(
            "id" to id,
            "data" to data.toMap(),
            "lastMessageTSManager" to (lastMessageTs / 1000.0) // Return in seconds for JS
          ))
        }
        
        // Closed only after every row has been copied into plain maps.
        cursor.close()
        
        // Returning inside dbLock.read still releases the lock, because the inline read helper
        // unlocks in a finally block.
        return@AsyncFunction chatrooms
      }
    }

    // API: Get Messages from Native SQLite
    AsyncFunction("getMessagesFromNative") { chatroomId: String, limit: Int ->
      dbLock.read {
        // Same guard as the chatroom read: an empty list while the database is being reset.
        if (!isDatabaseValid) return@AsyncFunction emptyList<Map<String, Any>>()
        
        // Obtained under the read lock, so a concurrent reset cannot close it during the query.
        val readableDb = dbHelper.readableDatabase
        val messages = mutableListOf<Map<String, Any>>()
        
        // Filtered to one chatroom, newest first by timestamp, and capped at limit rows.
        val cursor: Cursor = readableDb.query(
          "messages",
          arrayOf("id", "doc_data", "timestamp"),
          "chatroom_id = ?",
          arrayOf(chatroomId),
          null,
          null,
          "timestamp DESC",
          limit.toString()
        )
        
        // Rows arrive newest first, and that order is kept in the result.
        while (cursor.moveToNext()) {
          val id = cursor.getString(0)
          val docDataJson = cursor.getString(1)
          // Milliseconds, as written by bulkUpsertMessages.
          val timestamp = cursor.getLong(2)
          
          // A row whose doc_data does not parse still appears, with an empty data map.
          val data = try {
            JSONObject(docDataJson)
          } catch (e: Exception) {
            // Return empty JSONObject if parsing fails (corrupted data)
            JSONObject()
          }
          
          // Timestamp goes out as fractional seconds, like lastMessageTSManager for chatrooms.
          messages.add(mapOf(
            "id" to id,
            "data" to data.toMap(),
            "timestamp" to (timestamp / 1000.0) // Return in seconds for JS
          ))
        }
        
        // Closed once all rows have been copied.
        cursor.close()
        
        // Leaving from inside the read block still releases the read lock.
        return@AsyncFunction messages
      }
    }

    // API: Run Initial Sync Task
    AsyncFunction("performInitialSync") { promise: Promise ->
      CoroutineScope(Dispatchers.IO).launch {
        // The body launches a coroutine on the IO dispatcher and returns without settling the
        // promise. The promise is handed to performInitialSync together with the module instance.
        performInitialSync(this@BackgroundSyncModule, promise)
      }
    }

    // API: Run Messages Sync Task
    AsyncFunction("performMessagesSync") { chatroomIds: List<String>, promise: Promise ->
      CoroutineScope(Dispatchers.IO).launch {
        // Same hand-off as the initial sync, with the chatroom ids JavaScript passed in.
        performMessagesSync(this@BackgroundSyncModule, chatroomIds, promise)
      }
    }

    // API: Fetch Chatrooms from Firebase (For Initial Sync)
    AsyncFunction("fetchChatroomsFromFirebase") { limit: Int, userId: String?, promise: Promise ->
      try {
        // The default Firestore instance; no module state is touched by this fetch.
        val firestore = FirebaseFirestore.getInstance()
        val query: Query
        
        // Without a user id, the first limit chatroom documents are read, with no filter and no
        // ordering.
        if (userId.isNullOrEmpty()) {
          query = firestore.collection("chatrooms")
            .limit(limit.toLong())
        } else {
          // With a user id, the query keeps chatrooms that list the user as a manager and are not
          // archived, pinned first, then most recent. Firestore needs a composite index for this
          // filter-and-order mix; without one, get() fails and the promise is rejected.
          query = firestore.collection("chatrooms")
            .whereArrayContains("managerUserIds", userId)
            .whereEqualTo("archivedByRestaurant", false)
            .orderBy("pinnedByRestaurant", Query.Direction.DESCENDING)
            .orderBy("lastMessageTSManager", Query.Direction.DESCENDING)
            .limit(limit.toLong())
        }
        
        // Tasks.await blocks the current thread until the query settles. A failed query surfaces
        // as an exception caught below.
        val result = com.google.android.gms.tasks.Tasks.await(query.get())
        
        val chatrooms = mutableListOf<Map<String, Any?>>()
        // Every document in the result becomes one map in the returned list, in query order.
        result.documents.forEach { doc ->
          // Add id field to the chatroom data
          val docData: MutableMap<String, Any?> = doc.data?.toMutableMap() ?: mutableMapOf()
          // The document id is added into the data map, overwriting any field named id.
          docData["id"] = doc.id
          chatrooms.add(docData)
        }
        
        // The values are raw Firestore types, with Timestamps left unconverted.
        promise.resolve(chatrooms)
      } catch (error: Exception) {
        // "error" is used when the exception carries no message.
        promise.reject("FETCH_CHATROOMS_ERROR", error.message ?: "error", error)
      }
    }

    // API: Bulk Upsert Chatrooms
    AsyncFunction("bulkUpsertChatrooms") { chatrooms: List<Map<String, Any?>>, promise: Promise ->
      CoroutineScope(Dispatchers.IO).launch {
        // Each chatroom is handled on its own; one bad entry does not stop the rest.
        chatrooms.forEach { chatroom ->
          try {
            // Entries without a string id or a data map are skipped without any report.
            val chatroomId = chatroom["id"] as? String ?: return@forEach
            @Suppress("UNCHECKED_CAST")
            val chatroomDataMap = chatroom["data"] as? Map<String, Any?> ?: return@forEach
            
            // Handle both Firestore Timestamp and Number (seconds) for lastMessageTSManager
            val lastMessageTSRaw = chatroomDataMap["lastMessageTSManager"]
            // The stored value is milliseconds. Timestamp(1700000000, 500000000) gives
            // 1700000000500, the number 1700000000 gives 1700000000000, and anything else gives 0,
            // which sorts last in the DESC read.
            val lastMessageTS = when (lastMessageTSRaw) {
              is Timestamp -> lastMessageTSRaw.toDate().time  // Firestore Timestamp -> milliseconds
              is Number -> lastMessageTSRaw.toLong() * 1000L  // Seconds -> milliseconds
              else -> 0L
            }
            
            // Takes the write lock per row, which excludes readers and the reset. When the
            // database is invalid, return@forEach skips just this row, and the inline write helper
            // still unlocks.
            dbLock.write {
              if (!isDatabaseValid) return@forEach
              // Fills only the three columns written here.
              val values = ContentValues().apply {
                put("id", chatroomId)
                // The whole data map is serialized, replacing whatever JSON the row held before.
                put("doc_data", JSONObject(chatroomDataMap).toString())
                put("last_message_ts", lastMessageTS)
              }
              // CONFLICT_REPLACE deletes and reinserts a row with the same id, so every column is
              // rewritten from these values.
              dbHelper.writableDatabase.insertWithOnConflict(
                "chatrooms",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
              )
            }
          } catch (e: Exception) {
            // Continue processing remaining chatrooms
          }
        }
        // Resolves "success" even when every entry was skipped or failed.
        promise.resolve("success")
      }
    }

    // API: Bulk Upsert Messages
    AsyncFunction("bulkUpsertMessages") { messages: List<Map<String, Any?>>, promise: Promise ->
      CoroutineScope(Dispatchers.IO).launch {
        // Each message is handled on its own; failures are swallowed and the loop continues.
        messages.forEach { message ->
          try {
            // Entries missing a string id, a data map or a chatroomId are skipped.
            val messageId = message["id"] as? String ?: return@forEach
            @Suppress("UNCHECKED_CAST")
            val messageDataMap = message["data"] as? Map<String, Any?> ?: return@forEach
            // chatroomId comes from the outer entry, not from the data map.
            val chatroomId = message["chatroomId"] as? String ?: return@forEach
            
            // Handle both Firestore Timestamp and Number (seconds) for timestamp
            val timestampRaw = messageDataMap["sentAt"] ?: messageDataMap["createdAt"] ?: message["timestamp"]
            // Tries data.sentAt first, then data.createdAt, then the top-level timestamp.
            // Timestamps and numeric seconds are converted to milliseconds; with none of them, the
            // current time is used, so the message sorts as the newest.
            val timestamp = when (timestampRaw) {
              is Timestamp -> timestampRaw.toDate().time  // Firestore Timestamp -> milliseconds
              is Number -> timestampRaw.toLong() * 1000L  // Seconds -> milliseconds
              else -> System.currentTimeMillis()
            }
            
            // Same per-row write lock and invalid-database skip as bulkUpsertChatrooms.
            dbLock.write {
              if (!isDatabaseValid) return@forEach
              // Fills only the four columns written here.
              val values = ContentValues().apply {
                put("id", messageId)
                put("chatroom_id", chatroomId)
                // Only the data map is stored as doc_data; the outer id and chatroomId go to their
                // own columns.
                put("doc_data", JSONObject(messageDataMap).toString())
                put("timestamp", timestamp)
              }
              // CONFLICT_REPLACE rewrites a message that is already stored under the same id.
              dbHelper.writableDatabase.insertWithOnConflict(
                "messages",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
              )
            }
          } catch (e: Exception) {
            // Continue processing remaining messages
          }
        }
        // Resolves "success" whatever happened to individual rows.
        promise.resolve("success")
      }
    }

    // API: Start Native Firestore Listener
    AsyncFunction("startFirestoreListener") { promise: Promise ->
      try {
        // Get current authenticated user
        val currentUser = FirebaseAuth.getInstance().currentUser
        // The listener is scoped to the signed-in user. Without one, nothing is registered and the
        // promise still resolves, with a message rather than a rejection.
        val userID = currentUser?.uid
        
        // A missing user resolves the promise; it is not treated as an error.
        if (userID == null) {
          sendEvent("nativeDebug", mapOf(
            "message" to "Android Firestore listener not started: no authenticated user",
            "platform" to "Android"
          ))
          promise.resolve("No authenticated user")
          return@AsyncFunction
        }
        
        // Debug output only.
        sendEvent("nativeDebug", mapOf(
          "message" to "👤 Android: Current user ID: $userID",
          "platform" to "Android"
        ))
        
        // The default Firestore instance hosts both chatroom queries.
        val firestore = FirebaseFirestore.getInstance()
        
        // Remove existing listeners
        firestoreListener?.remove()
        // Removing both registrations before re-adding them keeps a single pair. Calling start
        // twice does not double the events.
        firestoreFollowupListener?.remove()
        
        // Start main chatrooms listener
        val mainQuery = firestore.collection("chatrooms")
          .whereArrayContains("managerUserIds", userID)
          .whereEqualTo("archivedByRestaurant", false)
          .orderBy("lastMessageTSManager", Query.Direction.DESCENDING) // most recent first
          .limit(1)
        
        // With limit(1), only the latest chatroom is watched. ADDED and MODIFIED
        // are both sent to JS as type "updated".
        firestoreListener = mainQuery.addSnapshotListener { querySnapshot, error ->
          if (error != null) {
            // Firestore sends no further snapshots to a listener after an error. This query stays
            // silent until startFirestoreListener is called again.
            return@addSnapshotListener
          }
          
          // The first snapshot reports the current document as ADDED. Later edits arrive as
          // MODIFIED. When a newer chatroom takes the single slot, the old one arrives as REMOVED
          // and the new one as ADDED.
          querySnapshot?.documentChanges?.forEach { change ->
            // Documents leaving the query window are kept locally
            if (change.type == DocumentChange.Type.REMOVED) {
              // Returns from the forEach lambda only, so the other changes in the same snapshot
              // are still handled.
              return@forEach
            }
            // Doc id used both in the event and inside the changes map.
            val docId = change.document.id
            
            // Copied into a mutable map so the id can be added without touching the snapshot's
            // data.
            val parsedData: MutableMap<String, Any?> = change.document.data.toMutableMap()
            parsedData["id"] = docId
            
            // Send event to JavaScript
            sendEvent("chatroomUpdate", mapOf(
              "type" to "updated",
              "id" to docId,
              "changes" to parsedData
            ))
          }
        }
        
        // Start followup chatrooms listener
        val followupQuery = firestore.collection("followup-chatrooms")
          .whereArrayContains("managerUserIds", userID)
          .orderBy("lastMessageTSManager", Query.Direction.DESCENDING) // most recent first
          .limit(1)
        
        // ADDED and MODIFIED are both forwarded; documents leaving the window are kept locally.
        firestoreFollowupListener = followupQuery.addSnapshotListener { querySnapshot, error ->
          if (error != null) {
            // Same behavior after an error as the main listener: no further snapshots.
            return@addSnapshotListener
          }
          
          // Each change in the snapshot is checked on its own.
          querySnapshot?.documentChanges?.forEach { change ->
            val docId = change.document.id
            
            // Only additions and modifications produce events.
            if (change.type != DocumentChange.Type.REMOVED) {
              // Copied so that the id can be added to the payload.
              val parsedData: MutableMap<String, Any?> = change.document.data.toMutableMap()
              // The id is added inside the changes map, as in the main listener.
              parsedData["id"] = docId
              
              // Send event to JavaScript
              sendEvent("chatroomUpdate", mapOf(
                "type" to "updated",
                "id" to docId,
                "changes" to parsedData
              ))
            }
          }
        }
        
        // Resolves once both registrations exist, before any snapshot has arrived.
        promise.resolve("Native Firestore listener started successfully")
      } catch (error: Exception) {
        promise.reject("FIRESTORE_ERROR", error.message ?: "error", error)
      }
    }

    // API: Stop Native Firestore Listener
    AsyncFunction("stopFirestoreListener") { promise: Promise ->
      try {
        // Safe to call when nothing was started; the null-safe calls do nothing.
        firestoreListener?.remove()
        // Nulling the field lets a later start skip the removal.
        firestoreListener = null
        // The followup listener is removed the same way.
        firestoreFollowupListener?.remove()
        // Nulled so a later start or reset skips it.
        firestoreFollowupListener = null
        // Resolves whether or not listeners were active.
        promise.resolve("Native Firestore listener stopped")
      } catch (error: Exception) {
        promise.reject("STOP_LISTENER_ERROR", error.message ?: "error", error)
      }
    }

    // API: Start Messages Listener
    AsyncFunction("startMessagesListener") { chatroomId: String, isFollowup: Boolean, promise: Promise ->
      try {
        // Remove existing listener for this chatroom
        messageListeners[chatroomId]?.remove()
        
        // Same Firestore instance as the chatroom listeners.
        val firestore = FirebaseFirestore.getInstance()
        
        // Get last local message timestamp (milliseconds) for incremental sync
        val lastLocalTimestamp = getLastLocalMessageTimestamp(chatroomId)
        
        // isFollowup selects the parent collection; messages sit in a messages subcollection under
        // the chatroom document. Newest first, at most 200.
        var query = firestore.collection(if (isFollowup) "followup-chatrooms" else "chatrooms")
          .document(chatroomId)
          .collection("messages")
          .orderBy("sentAt", Query.Direction.DESCENDING)
          .limit(200)
        
        // Applies only when local messages exist. The local maximum in milliseconds is truncated
        // to whole seconds: 1700000000123 becomes Timestamp(1700000000, 0). Messages later in that
        // same second pass the filter again, and JavaScript may receive them again.
        if (lastLocalTimestamp > 0) {
          // Only listen to messages after our last local message
          query = query.whereGreaterThan("sentAt", Timestamp(lastLocalTimestamp / 1000, 0))
        }
        
        // The registration stays live until stopMessagesListener, a new start for the same id, or
        // resetDatabase removes it.
        val listener = query.addSnapshotListener { querySnapshot, error ->
          if (error != null) {
            // After an error this listener gets no further snapshots.
            return@addSnapshotListener
          }
          
          // Each change is forwarded or ignored on its own.
          querySnapshot?.documentChanges?.forEach { change ->
            when (change.type) {
              // Both additions and edits produce the same messageUpdate event.
              DocumentChange.Type.ADDED, DocumentChange.Type.MODIFIED -> {
                // The raw data is sent, including Timestamp objects.
                val messageData = change.document.data
                val timestamp = messageData["sentAt"] as? Timestamp
                // Fractional seconds: a sentAt of 1700000000123 ms gives 1700000000.123. Without a
                // Timestamp in sentAt, the current time in seconds is used.
                val msgTimestamp = timestamp?.toDate()?.time?.toDouble()?.div(1000) ?: (System.currentTimeMillis() / 1000.0)
                
                // Emit changes
                sendEvent("messageUpdate", mapOf(
                  "id" to change.document.id,
                  "chatroomId" to chatroomId,
                  "data" to messageData,
                  "timestamp" to msgTimestamp
                ))
              }
              
              // The when over change.type needs this branch only because every type is listed.
              DocumentChange.Type.REMOVED -> {
                // Documents leaving the query window are kept locally
              }
            }
          }
        }
        
        // Stored after registration so the next start or stop for this id can remove it.
        messageListeners[chatroomId] = listener
        
        // Resolves before the first snapshot arrives.
        promise.resolve("Messages listener started for $chatroomId")
      } catch (error: Exception) {
        // Covers failures while building the query or reading the local timestamp.
        promise.reject("MESSAGES_LISTENER_ERROR", error.message ?: "error", error)
      }
    }

    // API: Stop Messages Listener
    AsyncFunction("stopMessagesListener") { chatroomId: String, promise: Promise ->
      try {
        // A missing entry is ignored by the null-safe call.
        messageListeners[chatroomId]?.remove()
        // Dropping the map entry lets a later start for this id skip the removal.
        messageListeners.remove(chatroomId)
        // Resolves whether or not a listener existed.
        promise.resolve("Messages listener stopped for $chatroomId")
      } catch (error: Exception) {
        promise.reject("STOP_MESSAGES_LISTENER_ERROR", error.message ?: "error", error)
      }
    }

    // API: Get Expo SQLite Database Path
    AsyncFunction("getExpoSqliteDatabasePath") {
      // Same context lookup as OnCreate; the `!!` throws when neither is available.
      val context = appContext.reactContext ?: appContext.currentActivity!!
      // The path comes from the helper's companion function, the same one used by recovery and
      // file removal.
      return@AsyncFunction ChatroomsDatabaseHelper.getExpoSqliteDatabasePath(context)
    }

    // API: Truncate SQLite Database for Logout
    AsyncFunction("truncateSQLiteForLogout") { promise: Promise ->
      try {
        // Needed to clear the sync timestamp in shared preferences.
        val context = appContext.reactContext ?: appContext.currentActivity!!
        
        // The write lock stops reads and upserts from interleaving with the two deletes.
        dbLock.write {
          // Rejects rather than waiting when a reset is in progress.
          if (!isDatabaseValid) {
            sendEvent("nativeDebug", mapOf(
              "message" to "⚠️ Android: Cannot truncate - database is not valid",
              "platform" to "Android"
            ))
            // Rejects with a message that names the invalid state.
            promise.reject("TRUNCATE_ERROR", "Database is not valid", null)
            // Leaves only the write block; the lock is still released.
            return@write
          }
          
          // Obtained under the write lock, so no reader can be using it during the deletes.
          val writableDb = dbHelper.writableDatabase
          // Guards against a connection that was closed earlier.
          if (!writableDb.isOpen) {
            sendEvent("nativeDebug", mapOf(
              "message" to "⚠️ Android: Cannot truncate - database is not open",
              "platform" to "Android"
            ))
            // Rejects with a message that names the closed state.
            promise.reject("TRUNCATE_ERROR", "Database is not open", null)
            // Leaves the write block without running the deletes.
            return@write
          }
          
          // Both deletes share one transaction, so an exception between them leaves both tables as
          // they were.
          writableDb.beginTransaction()
          try {
            // Delete ALL rows from messages table
            writableDb.delete("messages", null, null)
            
            // Delete ALL rows from chatrooms table
            writableDb.delete("chatrooms", null, null)
            
            // Marks the transaction for commit when endTransaction runs in the finally block.
            writableDb.setTransactionSuccessful()
            
            // Clear the last sync timestamp from SharedPreferences
            context.getSharedPreferences("BackgroundSync", Context.MODE_PRIVATE).edit().remove(lastChatroomSyncKey).apply()
            
            // The promise is settled inside the transaction block.
            promise.resolve("truncated")
          } finally {
            // Always end the transaction, even if an error occurred
            writableDb.endTransaction()
          }
        }
      } catch (error: IllegalStateException) {
        // A closed helper or connection throws IllegalStateException, which is reported separately
        // from other failures.
        sendEvent("nativeDebug", mapOf(
          "message" to "❌ Android: Cannot truncate - database is closed: ${error.message}",
          "platform" to "Android"
        ))
        // The rejection carries the closed-database message.
        promise.reject("TRUNCATE_ERROR", "Database is closed: ${error.message}", error)
      } catch (error: Exception) {
        // Any other failure during the truncate ends up here.
        promise.reject("TRUNCATE_ERROR", error.message ?: "error", error)
      }
    }

    // API: Reset SQLite Database
    AsyncFunction("resetSQLiteDatabase") { promise: Promise ->
      try {
        // Context for the reset's file paths and preferences.
        val context = appContext.reactContext ?: appContext.currentActivity!!
        // Returns after clearing the valid flag and listeners. The file deletion and reopen run
        // later on a coroutine.
        resetDatabase(context)
        // Resolving "ok" does not mean the files are gone yet.
        promise.resolve("ok")
      } catch (error: Exception) {
        promise.reject("RESET_ERROR", error.message ?: "error", error)
      }
    }

    // API: Schedule SQLite Wipe on Next Launch
    AsyncFunction("scheduleWipeSQLiteOnNextLaunch") { promise: Promise ->
      try {
        // Context for the preferences file.
        val context = appContext.reactContext ?: appContext.currentActivity!!
        // Same preferences file that OnCreate reads.
        val preferences = context.getSharedPreferences("BackgroundSync", Context.MODE_PRIVATE)
        // Only the flag is written here. OnCreate reads it on the next module creation and wipes
        // the files then.
        preferences.edit().putBoolean(wipeSQLiteOnNextLaunchKey, true).apply()
        // Resolves once the preferences edit is queued.
        promise.resolve("scheduled")
      } catch (error: Exception) {
        // Errors while writing the preference land here.
        promise.reject("SCHEDULE_ERROR", error.message ?: "error", error)
      }
    }

    // API: Wipe SQLite Now
    AsyncFunction("wipeSQLiteNow") { promise: Promise ->
      try {
        // Same context lookup as resetSQLiteDatabase.
        val context = appContext.reactContext ?: appContext.currentActivity!!
        // Performs the same reset as resetSQLiteDatabase; only the resolved value and the error
        // code differ.
        resetDatabase(context)
        // As with the reset call, resolving here precedes the actual file removal.
        promise.resolve("wiped")
      } catch (error: Exception) {
        promise.reject("WIPE_ERROR", error.message ?: "error", error)
      }
    }
  }
}

/**
 * Converts a JSONObject into Kotlin maps and lists that Expo can pass to JavaScript. Nested
 * objects become maps recursively, and objects inside arrays become maps.
 */
internal fun JSONObject.toMap(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    // Iterates over every key in the object.
    val keys = this.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // get returns the stored JSON value, which may itself be an object or an array.
        var value = this.get(key)
        // Recursion turns nested objects into maps at any depth.
        if (value is JSONObject) value = value.toMap()
        // Arrays become Kotlin lists with their order kept.
        if (value is JSONArray) {
            val list = mutableListOf<Any?>()
            for (i in 0 until value.length()) {
                // Each element is read by index.
                var item = value.get(i)
                // Objects inside arrays become maps.
                if (item is JSONObject) item = item.toMap()
                list.add(item)
            }
            // Replaces the array with the list built from it.
            value = list
        }
        // Stores the converted value under its original key.
        map[key] = value
    }
    // The result is a new map; the JSONObject is not changed.
    return map
}

// Runs the block under the read lock, or returns the fallback when the database is not valid
private inline fun <T> BackgroundSyncModule.withSafeDb(
    fallback: T,
    block: () -> T
): T {
    // The read lock is taken before the validity check, so a reset cannot begin between the check
    // and the block. For example, withSafeDb(emptyList()) { query() } returns the empty list
    // during a reset.
    val lock = dbLock.readLock()
    // Locks before the try, so the finally never unlocks a lock it does not hold.
    lock.lock()
    try {
        // The fallback is returned without running the block.
        if (!isDatabaseValid) {
            return fallback
        }
        // The block runs with the read lock held.
        return block()
    } finally {
        // Runs on both returns and on exceptions thrown by the block.
        lock.unlock()
    }
}

// Helper function for API base URL
private fun getAPIBaseURL(): String {
    // A JVM system property can override the base URL; otherwise the built-in default is returned.
    return System.getProperty("talroza.apiBaseUrl", "https://internal-api.chat-backend.example")
}

// Helper function to fetch user profile
private suspend fun BackgroundSyncModule.fetchUserProfile(userId: String): Map<String, Any?>? {
    // Reads user-profiles/<userId> from the Realtime Database. A value that is not a map, or any
    // error, gives null.
    try {
        // The default Realtime Database instance.
        val database = FirebaseDatabase.getInstance()
        // The lookup path is user-profiles/<userId>.
        val userRef = database.getReference("user-profiles").child(userId)
        // await suspends the coroutine until the read completes.
        val snapshot = userRef.get().await()
        // A missing node gives a null value, which falls through to return null.
        val value = snapshot.value
        // Only map-shaped values count as a profile.
        if (value is Map<*, *>) {
            // Copied so that keys become strings.
            val map = mutableMapOf<String, Any?>()
            // Keys are converted with toString, so the result is always keyed by strings.
            value.forEach { (key, value) ->
                map[key.toString()] = value
            }
            // Returns the copied profile.
            return map
        }
        // A non-map value, such as a plain string, gives null.
        return null
    } catch (e: Exception) {
        // Failures are swallowed and turned into null.
        return null
    }
}

// Helper function to fetch user profile with cache
private suspend fun BackgroundSyncModule.fetchUserProfileWithCache(userId: String): Map<String, Any?>? {
    // Check cache first
    val cached = userProfileCache[userId]
    // A hit skips the network read entirely.
    if (cached != null) {
        return cached
    }
    
    // Fetch from database
    val result = fetchUserProfile(userId)
    // Null results are not cached, so a missing profile is looked up again on the next call.
    if (result != null) {
        // Stored under the user id.
        userProfileCache[userId] = result
    }
    // Returns null when the fetch found nothing.
    return result
}

// Helper function to fetch customer phone number
private suspend fun BackgroundSyncModule.fetchCustomerPhone(chatroomId: String, restoId: String): String? {
    // Sends a POST with chatroomId and restoId, authenticated by the user's ID token, and reads
    // data.phone from the JSON reply. Any failure gives null.
    try {
        // The current signed-in user supplies the ID token.
        val auth = FirebaseAuth.getInstance()
        // Without a signed-in user, no request is made.
        val user = auth.currentUser ?: return null
        
        // Get ID token
        val tokenResult = user.getIdToken(false).await()
        // A token result with no token also ends the lookup.
        val idToken = tokenResult.token ?: return null
        
        // Make API call
        val apiBase = getAPIBaseURL()
        // The endpoint is appended to the base URL.
        val url = "$apiBase/chats/getCustomerPhone"
        
        // Request body: {"chatroomId": ..., "restoId": ...}.
        val json = JSONObject().apply {
            put("chatroomId", chatroomId)
            put("restoId", restoId)
        }
        
        // Serialized with a JSON media type.
        val requestBody = json.toString().toRequestBody("application/json".toMediaType())
        // The ID token travels in a custom header.
        val requestBuilder = Request.Builder()
            .url(url)
            .post(requestBody)
            .header("Content-Type", "application/json")
            .header("x-talroza-token", idToken)
        
        // Add App Check token
        try {
            // The App Check token is optional; any failure here leaves the request without that
            // header.
            val appCheckProvider = FirebaseAppCheck.getInstance()
            // Passing false reuses a cached token when one is still valid.
            val appCheckToken = appCheckProvider.getAppCheckToken(false).await()
            appCheckToken?.token?.let {
                // The header is added only when a token exists.
                requestBuilder.header("x-firebase-appcheck", it)
            }
        } catch (appCheckError: Exception) {
            // App Check token fetch failed - continue without it
        }
        
        // The request is complete at this point.
        val request = requestBuilder.build()
        // execute is synchronous and blocks the calling thread until the response or a timeout.
        // The client's timeouts are 30 seconds each.
        val response = httpClient.newCall(request).execute()
        
        // A non-2xx status gives null.
        if (response.isSuccessful) {
            // string() reads the whole body.
            val responseBody = response.body?.string()
            if (responseBody != null) {
                // A reply that is not JSON throws and is caught below as null.
                val responseJson = JSONObject(responseBody)
                val data = responseJson.optJSONObject("data")
                // optString returns an empty string when data exists but has no phone. That empty
                // string is not null, so the cache wrapper stores it.
                return data?.optString("phone")
            }
        }
        
        // Any other non-matching reply gives null.
        return null
    } catch (e: Exception) {
        // Errors from the network and JSON parsing all become null.
        return null
    }
}

// Helper function to fetch customer phone with cache
private suspend fun BackgroundSyncModule.fetchCustomerPhoneWithCache(userId: String, chatroomId: String, restoId: String): String? {
    // Check cache first
    val cached = phoneNumberCache[userId]
    // Looked up by customer user id, not by chatroom.
    if (cached != null) {
        return cached
    }
    
    // Fetch from API
    val result = fetchCustomerPhone(chatroomId, restoId)
    // Only non-null results are cached, so failed lookups are retried on later calls.
    if (result != null) {
        // Stored under the customer user id.
        phoneNumberCache[userId] = result
    }
    // Returns null when the lookup failed.
    return result
}

// Helper function to fetch booking from API
private suspend fun BackgroundSyncModule.fetchBooking(bookingId: String, restoId: String): Map<String, Any?>? {
    // Searches a restaurant's bookings by id through the HTTP API and returns the first match as a
    // map, or null.
    try {
        // The signed-in user supplies the ID token.
        val auth = FirebaseAuth.getInstance()
        // No user means no request.
        val user = auth.currentUser ?: return null
        val tokenResult = user.getIdToken(false).await()
        // A missing token ends the lookup.
        val idToken = tokenResult.token ?: return null
        
        val apiBase = getAPIBaseURL()
        // restoId is placed in the URL path.
        val url = "$apiBase/restaurants/$restoId/allbookings/search"
        
        // Build filters array in the format expected by the API
        val json = JSONObject().apply {
            // Body shape: {"filters":[{"field":"id","operator":"=","value":bookingId}]}.
            val filtersArray = JSONArray()
            val idFilter = JSONObject().apply {
                put("field", "id")
                put("operator", "=")
                put("value", bookingId)
            }
            // Only one filter is sent: the booking id.
            filtersArray.put(idFilter)
            // The filters go under the key "filters".
            put("filters", filtersArray)
        }
        
        // Serialized as JSON.
        val requestBody = json.toString().toRequestBody("application/json".toMediaType())
        // Same token header as the phone lookup.
        val requestBuilder = Request.Builder()
            .url(url)
            .post(requestBody)
            .header("Content-Type", "application/json")
            .header("x-talroza-token", idToken)
        
        // Add App Check token
        try {
            // The App Check token is optional here too.
            val appCheckProvider = FirebaseAppCheck.getInstance()
            val appCheckToken = appCheckProvider.getAppCheckToken(false).await()
            // A missing token leaves the request without the header.
            val token = appCheckToken?.token
            if (token != null) {
                // Header names are case-insensitive in HTTP, so this spelling reaches the server
                // the same as the lowercase one used for the phone lookup.
                requestBuilder.header("X-Firebase-AppCheck", token)
            }
        } catch (e: Exception) {
            // Unlike the phone lookup, an App Check failure is reported on the debug stream before
            // the request continues without the header.
            sendEvent("nativeDebug", mapOf(
                "message" to "⚠️ Android: Failed to get App Check token: ${e.message}",
                "platform" to "Android"
            ))
        }
        
        // The request is built with or without the App Check header.
        val request = requestBuilder.build()
        // A blocking call, as in fetchCustomerPhone.
        val response = httpClient.newCall(request).execute()
        
        // Only a successful status reads the body.
        if (response.isSuccessful) {
            val responseBody = response.body?.string()
            if (responseBody != null) {
                // A body that is not JSON throws and becomes null below.
                val responseJson = JSONObject(responseBody)
                val data = responseJson.optJSONObject("data")
                // The expected reply shape is data.bookings, an array.
                val bookings = data?.optJSONArray("bookings")
                // An empty or missing array gives null.
                if (bookings != null && bookings.length() > 0) {
                    // Only the first match is used.
                    val booking = bookings.get(0)
                    if (booking is JSONObject) {
                        // Converted with toMap, so nested objects become maps.
                        return booking.toMap()
                    }
                }
            }
        } else {
            // A failed status is reported with its code, then null is returned.
            sendEvent("nativeDebug", mapOf(
                "message" to "⚠️ Android: API call failed with status ${response.code} for booking $bookingId",
                "platform" to "Android"
            ))
        }
        
        // Reached when no booking was found.
        return null
    } catch (e: Exception) {
        // Exceptions become null.
        return null
    }
}

// Helper function to fetch booking with cache
private suspend fun BackgroundSyncModule.fetchBookingWithCache(bookingId: String, restoId: String): Map<String, Any?>? {
    // Check cache first
    val cached = bookedUnderCache[bookingId]
    // A hit returns the stored bookedUnder map without calling the API.
    if (cached != null) {
        return cached
    }
    
    // Fetch from API
    val bookingData = fetchBooking(bookingId, restoId) ?: return null
    // Prefers the bookedUnder key and falls back to the booking key. Either value must be a map to
    // be used.
    val bookedUnder = bookingData["bookedUnder"] as? Map<String, Any?> ?: bookingData["booking"] as? Map<String, Any?>
    if (bookedUnder != null) {
        // Copied into a new mutable map; that same instance is both cached and returned.
        val mutableBookedUnder = mutableMapOf<String, Any?>()
        bookedUnder.forEach { (key, value) ->
            mutableBookedUnder[key] = value
        }
        // Keyed by booking id.
        bookedUnderCache[bookingId] = mutableBookedUnder
        // Callers receive the cached instance itself.
        return mutableBookedUnder
    }
    // A booking without either key is not cached.
    return null
}

/**
 * Fills chatroom["userData"] with name, profilePic and, when possible, phoneNumber, then returns
 * the same map it was given. Followup chatrooms use the creator's participant entry. Other
 * chatrooms use the first customer id and take the phone from the participant, then the stored
 * row, then the cache, then the API. Every normal return sets _id.
 */
private suspend fun BackgroundSyncModule.enrichChatroomWithUserData(
    chatroom: MutableMap<String, Any?>,
    chatroomId: String
): MutableMap<String, Any?> {
    // Without a restaurant id, no phone lookup can be made.
    val restoId = chatroom["restoId"] as? String
    // Only "followup-chatroom" gets special handling.
    val chatroomType = chatroom["type"] as? String
    // Filled by the branches below and attached only if not empty.
    val userData = mutableMapOf<String, Any?>()
    
    // Followup chatrooms are handled from local data only, with no network calls and no
    // in-progress guard.
    if (chatroomType == "followup-chatroom") {
        // A missing creator id falls back to the key "0".
        val createdByUserId = chatroom["createdByUserId"] as? String ?: "0"
        val participants = chatroom["participants"] as? Map<String, Any?>
        // A missing participants map or entry leaves userData empty.
        val participant = participants?.get(createdByUserId) as? Map<String, Any?>
        
        if (participant != null) {
            // Only name and profilePic come from the participant entry.
            val name = participant["name"]
            val profilePic = participant["profilePic"]
            // Only non-null values are copied, unlike the customer branch below, which stores
            // nulls too.
            if (name != null) userData["name"] = name
            if (profilePic != null) userData["profilePic"] = profilePic
        }
        
        // Without data, any userData already in the map is left untouched.
        if (userData.isNotEmpty()) {
            chatroom["userData"] = userData
        }
        // _id mirrors the chatroom id.
        chatroom["_id"] = chatroomId
        return chatroom
    }
    
    // Only the first customer id is used.
    val customerUserIds = chatroom["customerUserIds"] as? List<*>
    // A first element that is not a string counts as no customer.
    val customerId = customerUserIds?.firstOrNull() as? String
    
    // Without a customer, the map is returned with only _id added.
    if (customerId == null) {
        // _id is still set on this early return.
        chatroom["_id"] = chatroomId
        return chatroom
    }
    
    // Check if enrichment already in progress
    enrichmentMutex.withLock {
        // If another coroutine is already enriching this customer, the chatroom is returned
        // without userData rather than waiting for it.
        if (enrichmentInProgress.contains(customerId)) {
            chatroom["_id"] = chatroomId
            // The map is returned without userData.
            return chatroom
        }
        // Marks the customer as in progress; the finally block below removes the mark.
        enrichmentInProgress.add(customerId)
    }
    
    // The finally block clears the in-progress mark on every exit, including exceptions.
    try {
        // Participant data takes priority over the user profile.
        val participants = chatroom["participants"] as? Map<String, Any?>
        // This branch needs both participants and a restaurant id.
        if (participants != null && restoId != null) {
            // A customer absent from participants leaves userData empty in this branch.
            val participant = participants[customerId] as? Map<String, Any?>
            
            if (participant != null) {
                // Null values are stored here as well, so userData can hold null name or
                // profilePic keys.
                userData["name"] = participant["name"]
                userData["profilePic"] = participant["profilePic"]
                
                // A phone already in the participant entry skips every lookup.
                val phoneNumber = participant["phoneNumber"] as? String
                // A missing or empty phone starts the lookup chain.
                if (phoneNumber.isNullOrEmpty()) {
                    // Check chatroom userData first
                    val localPhone = getLocalPhoneForChatroom(chatroomId)
                    // A phone already saved in the local row wins over the cache and the API.
                    if (!localPhone.isNullOrEmpty()) {
                        // The stored phone is reused.
                        userData["phoneNumber"] = localPhone
                    } else {
                        // Check phone cache
                        val cachedPhone = phoneNumberCache[customerId]
                        // An empty cached string counts as a miss, and the cached wrapper is
                        // called. The wrapper returns that same cached value without a network
                        // call.
                        if (cachedPhone.isNullOrEmpty()) {
                            // Keyed by customer id, and fetched with this chatroom and restaurant.
                            val fetchedPhone = fetchCustomerPhoneWithCache(customerId, chatroomId, restoId)
                            // A null result leaves the phone unset.
                            if (fetchedPhone != null) {
                                // The fetched phone is stored in userData.
                                userData["phoneNumber"] = fetchedPhone
                            }
                        } else {
                            // A non-empty cached phone is used directly.
                            userData["phoneNumber"] = cachedPhone
                        }
                    }
                } else {
                    // The participant's own phone is used as is.
                    userData["phoneNumber"] = phoneNumber
                }
            }
        } else if (restoId != null) {
            // No participants - fall back to user profile
            val userProfile = fetchUserProfileWithCache(customerId)
            // A missing profile leaves name and profilePic unset.
            if (userProfile != null) {
                userData["name"] = userProfile["name"]
                // Null profile fields are stored as nulls.
                userData["profilePic"] = userProfile["profilePic"]
            }
            
            // Try to get phone number
            // Check chatroom userData first
            val localPhone = getLocalPhoneForChatroom(chatroomId)
            // Same local-then-cache-then-API order as the participant branch.
            if (!localPhone.isNullOrEmpty()) {
                // Uses the phone saved in the local row.
                userData["phoneNumber"] = localPhone
            } else {
                // Check phone cache
                val cachedPhone = phoneNumberCache[customerId]
                // An empty cached string counts as a miss.
                if (cachedPhone.isNullOrEmpty()) {
                    // Network call through the cache wrapper.
                    val fetchedPhone = fetchCustomerPhoneWithCache(customerId, chatroomId, restoId)
                    // A null result leaves the phone unset.
                    if (fetchedPhone != null) {
                        // The fetched phone is stored in userData.
                        userData["phoneNumber"] = fetchedPhone
                    }
                } else {
                    // A non-empty cached phone is used directly.
                    userData["phoneNumber"] = cachedPhone
                }
            }
        } else {
            // No restaurant - fetch from user profile only
            val userProfile = fetchUserProfileWithCache(customerId)
            // Without a restaurant id, only the profile is read; no phone lookup is made.
            if (userProfile != null) {
                userData["name"] = userProfile["name"]
                // Null profile fields are stored as nulls.
                userData["profilePic"] = userProfile["profilePic"]
            }
        }
        
        // userData is attached only when some field was set.
        if (userData.isNotEmpty()) {
            // Replaces any existing userData value in the map.
            chatroom["userData"] = userData
        }
        
        // _id is set on the main path too.
        chatroom["_id"] = chatroomId
        // Returns the same map object that was passed in.
        return chatroom
    } finally {
        // Released under the mutex, so the membership check in another coroutine sees a consistent
        // set.
        enrichmentMutex.withLock {
            enrichmentInProgress.remove(customerId)
        }
    }
}

// Enrich and store chatrooms
internal suspend fun BackgroundSyncModule.storeChatroomsInSQLiteEnriched(
    chatrooms: List<Map<String, Any?>>,
    skipEnrichment: Boolean = false
) {
    // Enriches each chatroom unless skipEnrichment is set, zeroes the signed-in user's unread
    // count for the selected chatroom, normalizes Firestore types, and upserts the row while
    // keeping any stored pinnedByStaff. Failures in one chatroom are counted and do not stop the
    // batch; a summary is sent on the debug stream at the end.
    val startTime = System.currentTimeMillis()
    sendEvent("nativeDebug", mapOf(
        "message" to "Android: Starting to store ${chatrooms.size} chatrooms (skipEnrichment=$skipEnrichment)",
        "platform" to "Android"
    ))
    
    // Counted only after a committed upsert.
    var successCount = 0
    // Counted for closed-database and other exceptions.
    var errorCount = 0
    // Read once for the whole batch; null skips the unread reset.
    val currentUserId = FirebaseAuth.getInstance().currentUser?.uid
    
    for (chatroom in chatrooms) {
        // Entries without a string id are skipped and counted neither as successes nor as errors.
        val chatroomId = chatroom["id"] as? String ?: continue
        // A copy, so the caller's maps are not changed by enrichment or the unread reset.
        var enrichedChatroom = chatroom.toMutableMap()
        
        // Any exception below is caught per chatroom, adds to errorCount, and lets the loop
        // continue.
        try {
        // Enrich unless skipped
        if (!skipEnrichment) {
        try {
            // Enrichment returns the same map, now carrying userData and _id.
            enrichedChatroom = enrichChatroomWithUserData(enrichedChatroom, chatroomId)
        } catch (e: Exception) {
                // Enrichment failures are reported and the row is still stored.
                sendEvent("nativeDebug", mapOf(
                    "message" to "Android: Enrichment failed for $chatroomId: ${e.message}, storing basic data",
                    "platform" to "Android"
                ))
                // Continue storing basic data even if enrichment fails
                enrichedChatroom["_id"] = chatroomId
            }
        } else {
            // Skip enrichment - just ensure _id is set
            enrichedChatroom["_id"] = chatroomId
        }
        
        // Without a signed-in user, no unread handling happens.
        if (currentUserId != null) {
            // Only the chatroom currently selected in the UI is reset.
            if (selectedChatroomId == chatroomId) {
                // The selected chatroom is being read: reset the current user's unread count
                // locally and, if it was set, in Firestore as well
                val unreadMap = ((enrichedChatroom["unreadMessagesByUserId"] as? Map<*, *>) ?: emptyMap<Any?, Any?>())
                    .entries.associate { it.key.toString() to it.value }
                // Keys are stringified before lookup. For {"u1": 3}, user u1 has an unread count
                // of 3; a missing or non-numeric entry counts as 0.
                val currentUnread = unreadMap[currentUserId] as? Number ?: 0
                // Converted to Long for the positive check below.
                val unreadCount = currentUnread.toLong()
                
                // Update local state to 0
                val updatedUnread = unreadMap.toMutableMap()
                // The locally stored map now holds 0 for this user, whatever the count was.
                updatedUnread[currentUserId] = 0
                // Replaces the unread map in the row to be stored.
                enrichedChatroom["unreadMessagesByUserId"] = updatedUnread
                
                // If unread count was > 0, update Firestore to match
                if (unreadCount > 0) {
                    // A Firestore failure is reported and does not stop the local store.
                    try {
                        val db = FirebaseFirestore.getInstance()
                        // The type field picks the collection that holds the document.
                        val collectionName = if (enrichedChatroom["type"] == "followup-chatroom") {
                            "followup-chatrooms"
                        } else {
                            "chatrooms"
                        }
                        // The dotted field path updates only this user's entry, for example
                        // unreadMessagesByUserId.u1. update fails when the document does not
                        // exist.
                        db.collection(collectionName).document(chatroomId)
                            .update("unreadMessagesByUserId.$currentUserId", 0)
                            .await()
                    } catch (e: Exception) {
                        // Reported on the debug stream only.
                        sendEvent("nativeDebug", mapOf(
                            "message" to "Failed to update unread in Firestore: ${e.message}",
                            "platform" to "Android"
                        ))
                    }
                }
            }
        }
        
            // After normalization, Timestamps are whole seconds, GeoPoints are maps, references
            // are paths, and all keys are strings. The original map is kept only if normalization
            // did not yield a map.
            val normalizedChatroom = (normalizeFirestoreValue(enrichedChatroom) as? Map<*, *>)
                ?.mapKeys { it.key.toString() } ?: enrichedChatroom
            
            // A read lock, so several stores can proceed at once while a reset, which takes the
            // write lock, waits for them to finish.
            dbLock.read {
                // During a reset, the chatroom is skipped and counted neither as a success nor as
                // an error.
                if (!isDatabaseValid) {
                    sendEvent("nativeDebug", mapOf(
                        "message" to "⚠️ Android: Skipping chatroom storage for $chatroomId - database is not valid",
                        "platform" to "Android"
                    ))
                    // Leaves the read block for this chatroom only; the loop moves on.
                    return@read
                }
                
                try {
                    // Obtained under the read lock, so a reset cannot close it mid-write.
                    val db = dbHelper.writableDatabase
                    
                    // Double-check database is open before proceeding
                    if (!db.isOpen) {
                        sendEvent("nativeDebug", mapOf(
                            "message" to "⚠️ Android: Skipping chatroom storage for $chatroomId - database is not open",
                            "platform" to "Android"
                        ))
                        // Leaves the read block; the next chatroom is tried.
                        return@read
                    }
                    
                    // The read of the existing row and the replace run in one transaction.
                    db.beginTransaction()
                    
                    try {
                        // Built from the normalized map, so every value is JSON-friendly.
                        val chatroomJson = JSONObject(normalizedChatroom)
                        
                        // Preserve pinnedByStaff
                        if (!chatroomJson.has("pinnedByStaff")) {
                            // When the incoming data lacks pinnedByStaff, the value from the
                            // stored row is copied over, so a remote update does not erase a
                            // locally held pin.
                            db.query(
                                "chatrooms",
                                arrayOf("doc_data"),
                                "id = ?",
                                arrayOf(chatroomId),
                                null, null, null, "1"
                            ).use { cursor ->
                                if (cursor.moveToFirst()) {
                                    // Stored JSON that does not parse throws; the outer catch
                                    // counts it as an error.
                                    val existing = JSONObject(cursor.getString(0))
                                    if (existing.has("pinnedByStaff")) {
                                        // Copies the stored pin into the new JSON.
                                        chatroomJson.put("pinnedByStaff", existing.get("pinnedByStaff"))
                                    }
                                }
                            }
                        }
            
            // After normalization, a Firestore Timestamp here is already a Long in seconds. A
            // non-number gives 0.
            val lastMessageTSManager = when (val ts = normalizedChatroom["lastMessageTSManager"]) {
                is Number -> ts.toLong()
                else -> 0L
            }
            
                    // Seconds to milliseconds, the unit bulkUpsertChatrooms stores and getChatroomsFromNative reads
            val normalizedLastTs = if (lastMessageTSManager > 9999999999L) {
                // Values above 9999999999 are taken as milliseconds: 1700000000123 stays as it is,
                // while 1700000000 becomes 1700000000000.
                lastMessageTSManager
            } else {
                // Seconds multiplied by 1000.
                lastMessageTSManager * 1000
            }
            
            // Fills every column this path writes.
            val values = ContentValues().apply {
                put("id", chatroomId)
                // Includes the pinnedByStaff value copied from the stored row.
                put("doc_data", chatroomJson.toString())
                // Stored in milliseconds.
                put("last_message_ts", normalizedLastTs)
                // updated_at is in whole seconds, unlike last_message_ts.
                put("updated_at", System.currentTimeMillis() / 1000)
            }
            
            // Replaces the whole row, so columns not set here are reset to their defaults.
            db.insertWithOnConflict("chatrooms", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            // Commits when endTransaction runs in the finally block.
            db.setTransactionSuccessful()
                        // Counted before the commit completes in the finally block.
                        successCount++
                    } finally {
                        // Commits, or rolls back when setTransactionSuccessful was not reached.
                        db.endTransaction()
                    }
                } catch (e: IllegalStateException) {
                    // A closed database is counted as an error for this chatroom.
                    sendEvent("nativeDebug", mapOf(
                        "message" to "⚠️ Android: Cannot store chatroom $chatroomId - database is closed: ${e.message}",
                        "platform" to "Android"
                    ))
                    // The loop moves on to the next chatroom.
                    errorCount++
                }
            }
        } catch (e: Exception) {
            // Catches enrichment-independent failures, such as JSON errors.
            errorCount++
            sendEvent("nativeDebug", mapOf(
                "message" to "Android: Error storing chatroom $chatroomId: ${e.message}",
                "platform" to "Android"
            ))
            // Continue with next chatroom - don't crash the whole batch
        }
        
        // Yield briefly every 10 stored chatrooms
        if (successCount % 10 == 0 && successCount > 0) {
            // Pauses only when successCount is a positive multiple of 10. Because the check runs
            // after every entry, a skip or failure right after the 10th success pauses again while
            // the count stays at 10.
            delay(10)
        }
    }
    
    // The elapsed time covers enrichment and network calls as well as storage.
    val totalTime = System.currentTimeMillis() - startTime
    // The summary reports successes out of all entries, skipped ones included.
    sendEvent("nativeDebug", mapOf(
        "message" to "Android: Stored $successCount/${chatrooms.size} chatrooms in ${totalTime}ms ($errorCount errors)",
        "platform" to "Android"
    ))
}

// Store messages in SQLite
internal fun BackgroundSyncModule.storeMessagesInSQLite(messages: List<Map<String, Any?>>) {
    // Read lock allows concurrent writers; resetDatabase takes the write lock
    dbLock.readLock().lock()
    // Writes a batch of message maps in one transaction. Entries without an id or a chatroomId are
    // skipped, and errors are reported on the debug stream instead of being thrown.
    try {
        // During a reset, the whole batch is skipped.
        if (!isDatabaseValid) {
            sendEvent("nativeDebug", mapOf(
                "message" to "⚠️ Android: Skipping message storage - database is not valid",
                "platform" to "Android"
            ))
            // The finally block below releases the read lock on this return too.
            return
        }
        
        try {
            // Obtained under the read lock, so a reset cannot close it.
            val writableDatabase = dbHelper.writableDatabase
            
            // A closed connection skips the batch.
            if (!writableDatabase.isOpen) {
                sendEvent("nativeDebug", mapOf(
                    "message" to "⚠️ Android: Skipping message storage - database is not open",
                    "platform" to "Android"
                ))
                // The finally block still releases the lock.
                return
            }
            
            // One transaction for the whole batch: an exception inside the loop leaves it
            // uncommitted, so none of the batch is stored.
            writableDatabase.beginTransaction()
            try {
                for (message in messages) {
                    // Entries without a string id are skipped.
                    val messageId = message["id"] as? String ?: continue
                    // Entries without a chatroomId are skipped.
                    val chatroomId = message["chatroomId"] as? String ?: continue
                // The whole entry, id and chatroomId included, becomes doc_data.
                // bulkUpsertMessages, by contrast, stores only the data map.
                val messageJson = JSONObject(message)
                // Stored as given, with no unit conversion; getMessagesFromNative divides it by
                // 1000, so it is read back as milliseconds. A missing value gives 0.
                val timestamp = (message["timestamp"] as? Number)?.toLong() ?: 0L
                
                val values = ContentValues().apply {
                    put("id", messageId)
                    put("chatroom_id", chatroomId)
                    put("doc_data", messageJson.toString())
                    put("timestamp", timestamp)
                    // created_at is in whole seconds.
                    put("created_at", System.currentTimeMillis() / 1000)
                }
                
                    // A message with the same id replaces the stored row.
                    writableDatabase.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            
                // Reached only when every entry in the batch was processed.
                writableDatabase.setTransactionSuccessful()
            } finally {
                // Commits, or rolls back when the loop threw.
                writableDatabase.endTransaction()
            }
        } catch (e: IllegalStateException) {
            // A closed database is reported on the debug stream.
            sendEvent("nativeDebug", mapOf(
                "message" to "⚠️ Android: Cannot store messages - database is closed: ${e.message}",
                "platform" to "Android"
            ))
        } catch (e: Exception) {
            // Other failures, such as JSON errors, are reported the same way.
            sendEvent("nativeDebug", mapOf(
                "message" to "❌ Android: Error storing messages: ${e.message}",
                "platform" to "Android"
            ))
        }
    } finally {
        // Released on every path, including the early returns.
        dbLock.readLock().unlock()
    }
}

// Handle Firestore snapshot
internal suspend fun BackgroundSyncModule.handleFirestoreSnapshot(snapshot: QuerySnapshot) {
    // An empty snapshot produces no storage and no events.
    if (snapshot.documents.isEmpty()) {
        return
    }
    
    // Rows not yet in SQLite.
    val newChatrooms = mutableListOf<MutableMap<String, Any?>>()
    // Rows already in SQLite.
    val updatedChatrooms = mutableListOf<MutableMap<String, Any?>>()
    val newChatroomIds = mutableListOf<String>()
    val updatedChatroomIds = mutableListOf<String>()
    
    // Process each chatroom from the snapshot
    for (document in snapshot.documents) {
        // Null data becomes an empty map, so the row still gets an id.
        val chatroomData = document.data ?: emptyMap<String, Any?>()
        val chatroom = chatroomData.toMutableMap()
        // The id is added to the map before storage.
        chatroom["id"] = document.id
        
        // Normalize lastMessageTSManager to a Long (Timestamp -> seconds)
        val lastMessageTS = chatroom["lastMessageTSManager"]
        // Converted to whole seconds: Timestamp(1700000000, 900000000) gives 1700000000, and a
        // number is truncated to a Long. storeChatroomsInSQLiteEnriched later multiplies seconds
        // by 1000.
        val normalizedTS = when (lastMessageTS) {
            is Timestamp -> lastMessageTS.seconds
            is Number -> lastMessageTS.toLong()
            else -> 0L
        }
        // Replaces the raw value in the map.
        chatroom["lastMessageTSManager"] = normalizedTS
        
        // The key for the existence check below.
        val chatroomId = document.id
        
        // Check if chatroom exists locally
        if (chatroomExistsLocally(chatroomId)) {
            // Chatrooms already stored are sorted into the updated list.
            updatedChatrooms.add(chatroom)
            updatedChatroomIds.add(chatroomId)
        } else {
            // New chatroom - store with enrichment
            newChatrooms.add(chatroom)
            // During a reset, the existence check returns false, so every chatroom is sorted as
            // new.
            newChatroomIds.add(chatroomId)
        }
    }
    
    // Store new chatrooms with enrichment
    if (newChatrooms.isNotEmpty()) {
        // New chatrooms are stored first, then their batched newChatroom event is scheduled.
        storeChatroomsInSQLiteEnriched(newChatrooms)
        // Coalesce newChatroom events
        coalesceNewChatrooms(newChatroomIds)
    }
    
    // Store updated chatrooms with enrichment
    if (updatedChatrooms.isNotEmpty()) {
        // Updated chatrooms go through the same enriched store; only the event name differs.
        storeChatroomsInSQLiteEnriched(updatedChatrooms)
        // Coalesce chatroomUpdate events
        coalesceUpdatedChatrooms(updatedChatroomIds)
    }
}

// Check if chatroom exists locally
private fun BackgroundSyncModule.chatroomExistsLocally(chatroomId: String): Boolean {
    // Looks for a row with this id. Returns false when the database is invalid or the row is
    // missing.
    dbLock.readLock().lock()
    try {
        // Treats a database being reset as having no rows.
        if (!isDatabaseValid) {
        return false
    }
    
    val db = dbHelper.readableDatabase
    // Only the id column is read, one row at most.
    val cursor = db.query(
        "chatrooms",
        arrayOf("id"),
        "id = ?",
        arrayOf(chatroomId),
        null, null, null, "1"
    )
    // count is 1 when the row exists and 0 otherwise.
    val exists = cursor.count > 0
    cursor.close()
    // The read lock is released in the finally block.
    return exists
    } finally {
        dbLock.readLock().unlock()
    }
}

// Check if database is empty
internal fun BackgroundSyncModule.isDatabaseEmpty(): Boolean {
    // Returns true only when the chatrooms table has no rows. An invalid database or a query error
    // gives false, so callers treat those cases as not empty.
    dbLock.readLock().lock()
    try {
        if (!isDatabaseValid) {
        return false
    }
    
        return try {
    val db = dbHelper.readableDatabase
    // EXISTS yields a single row holding 1 or 0.
    val cursor = db.rawQuery("SELECT EXISTS(SELECT 1 FROM chatrooms LIMIT 1)", null)
    val isEmpty = if (cursor.moveToFirst()) {
        // A value of 0 means no chatrooms are stored.
        cursor.getInt(0) == 0
    } else {
        // No result row counts as empty.
        true
    }
    cursor.close()
    isEmpty
        } catch (e: Exception) {
            sendEvent("nativeDebug", mapOf(
                "message" to "⚠️ Android: Error checking if database is empty: ${e.message}",
                "platform" to "Android"
            ))
            // An error is reported and treated as not empty.
            false // Default to false on error
        }
    } finally {
        dbLock.readLock().unlock()
    }
}

// Check if there are any followup chatrooms
internal fun BackgroundSyncModule.hasFollowupChatrooms(): Boolean {
    // Tests whether any stored chatroom's JSON contains "type":"followup-chatroom". An invalid
    // database or an error gives false.
    dbLock.readLock().lock()
    try {
        if (!isDatabaseValid) {
        return false
    }
    
        return try {
    val db = dbHelper.readableDatabase
    // The LIKE pattern relies on compact JSON with no space after the colon, which is how
    // JSONObject.toString writes it.
    val cursor = db.rawQuery(
        "SELECT EXISTS(SELECT 1 FROM chatrooms WHERE doc_data LIKE '%\"type\":\"followup-chatroom\"%' LIMIT 1)",
        null
    )
    val hasFollowup = if (cursor.moveToFirst()) {
        // A value of 1 means a match was found.
        cursor.getInt(0) == 1
    } else {
        false
    }
    cursor.close()
    hasFollowup
        } catch (e: Exception) {
            sendEvent("nativeDebug", mapOf(
                "message" to "⚠️ Android: Error checking for followup chatrooms: ${e.message}",
                "platform" to "Android"
            ))
            // Errors are reported and treated as no followups.
            false // Default to false on error
        }
    } finally {
        dbLock.readLock().unlock()
    }
}

// Get last local message timestamp (returns Long, 0 if none)
internal fun BackgroundSyncModule.getLastLocalMessageTimestamp(chatroomId: String): Long {
    // Returns the newest stored message timestamp for a chatroom. A chatroom with no messages
    // gives a NULL MAX, which getLong reads as 0; an invalid database also gives 0.
    dbLock.readLock().lock()
    try {
        if (!isDatabaseValid) {
        return 0L
    }
    
    val db = dbHelper.readableDatabase
    val cursor = db.rawQuery(
        "SELECT MAX(timestamp) as max_ts FROM messages WHERE chatroom_id = ?",
        arrayOf(chatroomId)
    )
    // One aggregate row is always expected.
    val maxTimestamp = if (cursor.moveToFirst()) {
        cursor.getLong(0)
    } else {
        0L
    }
    cursor.close()
    // startMessagesListener treats this value as milliseconds.
    return maxTimestamp
    } finally {
        dbLock.readLock().unlock()
    }
}

// Check if chatroom is followup
internal fun BackgroundSyncModule.isFollowupChatroomLocal(chatroomId: String): Boolean {
    // Reads the stored doc_data and checks whether its type is "followup-chatroom". A missing row,
    // bad JSON or an invalid database gives false.
    dbLock.readLock().lock()
    try {
        if (!isDatabaseValid) {
        return false
    }
    
    val db = dbHelper.readableDatabase
    val cursor = db.query(
        "chatrooms",
        arrayOf("doc_data"),
        "id = ?",
        arrayOf(chatroomId),
        null, null, null, "1"
    )
    
    var isFollowup = false
    if (cursor.moveToFirst()) {
        val docData = cursor.getString(0)
        try {
            val json = JSONObject(docData)
            // optString gives an empty string when type is missing, which does not match.
            isFollowup = json.optString("type", "") == "followup-chatroom"
        } catch (e: Exception) {
            // Invalid JSON
        }
    }
    cursor.close()
    // The read lock is released in the finally block.
    return isFollowup
    } finally {
        dbLock.readLock().unlock()
    }
}

// Coalesce new chatrooms event
private fun BackgroundSyncModule.coalesceNewChatrooms(chatroomIds: List<String>) {
    // Adds ids to the pending set, then restarts the 500 ms timer.
    synchronized(coalescedNewChatroomIds) {
        coalescedNewChatroomIds.addAll(chatroomIds)
    }
    
    // Cancel existing timer
    newChatroomTimer?.removeCallbacksAndMessages(null)
    
    // Create new timer
    val handler = Handler(Looper.getMainLooper())
    // The new Handler becomes the one the next call will cancel.
    newChatroomTimer = handler
    
    // Runs on the main looper after the window. Batches at 0, 200 and 400 ms produce one
    // newChatroom event at about 900 ms carrying the union of their ids.
    val runnable = Runnable {
        // Ids are taken and the set cleared in one synchronized step, so ids added during the send
        // wait for the next window.
        val idsToSend = synchronized(coalescedNewChatroomIds) {
            val ids = coalescedNewChatroomIds.toList()
            coalescedNewChatroomIds.clear()
            ids
        }
        
        // An empty set sends nothing.
        if (idsToSend.isNotEmpty()) {
            // The payload carries the count and the ids.
            sendEvent("newChatroom", mapOf(
                "count" to idsToSend.size,
                "ids" to idsToSend
            ))
            sendEvent("nativeDebug", mapOf(
                "message" to "📡 Android: Coalesced newChatroom dispatched with count=${idsToSend.size}",
                "platform" to "Android"
            ))
        }
    }
    // Delay is chatroomEventCoalesceMs.
    handler.postDelayed(runnable, chatroomEventCoalesceMs)
}

// Coalesce updated chatrooms event
private fun BackgroundSyncModule.coalesceUpdatedChatrooms(chatroomIds: List<String>) {
    // Same batching as coalesceNewChatrooms, for chatrooms already stored.
    synchronized(coalescedUpdatedChatroomIds) {
        coalescedUpdatedChatroomIds.addAll(chatroomIds)
    }
    
    // Cancel existing timer
    updatedChatroomTimer?.removeCallbacksAndMessages(null)
    
    // Create new timer
    val handler = Handler(Looper.getMainLooper())
    // The new Handler is the one the next call will cancel.
    updatedChatroomTimer = handler
    
    // Runs once the 500 ms window closes without another call.
    val runnable = Runnable {
        // Take and clear happen together under the set's lock.
        val idsToSend = synchronized(coalescedUpdatedChatroomIds) {
            val ids = coalescedUpdatedChatroomIds.toList()
            coalescedUpdatedChatroomIds.clear()
            ids
        }
        
        // An empty set sends nothing.
        if (idsToSend.isNotEmpty()) {
            // This chatroomUpdate carries count and ids, unlike the listener's per-document form
            // with type, id and changes.
            sendEvent("chatroomUpdate", mapOf(
                "count" to idsToSend.size,
                "ids" to idsToSend
            ))
            sendEvent("nativeDebug", mapOf(
                "message" to "📡 Android: Coalesced chatroomUpdate dispatched with count=${idsToSend.size}",
                "platform" to "Android"
            ))
        }
    }
    // Delay is chatroomEventCoalesceMs.
    handler.postDelayed(runnable, chatroomEventCoalesceMs)
}

// Enrich single chatroom
private suspend fun BackgroundSyncModule.enrichSingleChatroom(chatroomId: String) {
    // Read chatroom doc data from local DB
    var docData: String? = null
    // Reads the stored row under the read lock, enriches it with no lock held, because enrichment
    // may wait on the network, then writes it back under the read lock again.
    dbLock.readLock().lock()
    try {
        if (!isDatabaseValid) {
            // During a reset, nothing is done.
            return
        }
        
        // Read errors yield null rather than propagating.
        docData = try {
            val db = dbHelper.readableDatabase
            val cursor = db.query(
                "chatrooms",
                arrayOf("doc_data"),
                "id = ?",
                arrayOf(chatroomId),
                null, null, null, "1"
            )
            
            var data: String? = null
            if (cursor.moveToFirst()) {
                // The raw doc_data string.
                data = cursor.getString(0)
            }
            // Closed before leaving the read lock.
            cursor.close()
            data
        } catch (e: Exception) {
            // Return null on read errors
            null
        }
    } finally {
        dbLock.readLock().unlock()
    }
    // Stops when the row is missing or could not be read.
    if (docData == null) return
    
    try {
        // Invalid JSON throws here and is not caught by the IllegalStateException handler below.
        val json = JSONObject(docData)
        // Nested objects become maps.
        val chatroomData = json.toMap()
        // Convert to mutable map and ensure all values are not null
        val chatroom = mutableMapOf<String, Any?>()
        // Copies every key into a new mutable map.
        chatroomData.forEach { (key, value) ->
            // Replace null values with empty strings
            chatroom[key] = when (value) {
                // Kotlin nulls become empty strings.
                null -> ""
                else -> value
            }
        }
        // id is set before enrichment, which adds _id as well.
        chatroom["id"] = chatroomId // Ensure id is not null
        
        // May make network calls.
        val enrichedChatroom = enrichChatroomWithUserData(chatroom, chatroomId)
        // The enriched map is serialized for storage.
        val enrichedDocData = JSONObject(enrichedChatroom).toString()
        // Taken as a Long; absent or non-numeric gives 0.
        val lastMessageTSManager = (enrichedChatroom["lastMessageTSManager"] as? Number)?.toLong() ?: 0L
        
        // Fills every column this path writes.
        val values = ContentValues().apply {
            put("id", chatroomId)
            put("doc_data", enrichedDocData)
            // Written exactly as read from the JSON, with no unit change here.
            put("last_message_ts", lastMessageTSManager)
            // updated_at is in whole seconds.
            put("updated_at", System.currentTimeMillis() / 1000)
        }
        
        // Write enrichment values to local DB using readLock
        dbLock.readLock().lock()
        // The lock is re-taken here because it was released during enrichment.
        try {
            // Validity is checked again, since a reset may have started while enrichment ran.
            if (!isDatabaseValid) {
                sendEvent("nativeDebug", mapOf(
                    "message" to "⚠️ Android: Skipping enrichment write for $chatroomId - database is not valid",
                    "platform" to "Android"
                ))
                // The finally block still unlocks.
                return
            }
            
            // Obtained under the read lock.
            val db = dbHelper.writableDatabase
            
            // Check if database is open before proceeding
            if (!db.isOpen) {
                // A closed connection skips the write.
                sendEvent("nativeDebug", mapOf(
                    "message" to "⚠️ Android: Skipping enrichment write for $chatroomId - database is not open",
                    "platform" to "Android"
                ))
                // The finally block releases the lock.
                return
            }
            
            // Replaces the whole row with the enriched version.
            db.insertWithOnConflict(
                "chatrooms",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            )
        } finally {
            // Released on every path out of the write.
            dbLock.readLock().unlock()
        }
    } catch (e: IllegalStateException) {
        // Only a closed database is caught here; other exceptions propagate to the caller.
        sendEvent("nativeDebug", mapOf(
            "message" to "⚠️ Android: Cannot write enrichment for $chatroomId - database is closed: ${e.message}",
            "platform" to "Android"
        ))
    }
}

// Coalesce messages sync complete event
internal fun BackgroundSyncModule.coalesceMessagesSyncComplete(totalChatrooms: Int, totalMessages: Int) {
    // Locks on the module instance. Each call overwrites the totals and restarts the timer;
    // because the runnable reads the fields when it fires, calls of (3, 40) then (5, 90) inside
    // 500 ms send one event with 5 chatrooms and 90 messages.
    synchronized(this) {
        // Overwritten, not summed.
        pendingMessagesSyncCompleteTotalChatrooms = totalChatrooms
        // Overwritten, not summed.
        pendingMessagesSyncCompleteTotalMessages = totalMessages
        
        // Cancel existing timer
        messagesSyncCompleteTimer?.removeCallbacksAndMessages(null)
        
        // Create new timer
        val handler = Handler(Looper.getMainLooper())
        // The new Handler is the one the next call will cancel.
        messagesSyncCompleteTimer = handler
        
        // Reads the pending totals when it fires, not when it was created.
        val runnable = Runnable {
            // The event carries the last totals written.
            sendEvent("messagesSyncComplete", mapOf(
                "totalChatrooms" to pendingMessagesSyncCompleteTotalChatrooms,
                "totalMessages" to pendingMessagesSyncCompleteTotalMessages
            ))
            // Debug output only.
            sendEvent("nativeDebug", mapOf(
                "message" to "✅ Android: Coalesced messagesSyncComplete dispatched chatrooms=$pendingMessagesSyncCompleteTotalChatrooms messages=$pendingMessagesSyncCompleteTotalMessages",
                "platform" to "Android"
            ))
        }
        // Delay is messagesSyncCompleteCoalesceMs.
        handler.postDelayed(runnable, messagesSyncCompleteCoalesceMs)
    }
}

// Get local phone for chatroom from doc_data.userData
private fun BackgroundSyncModule.getLocalPhoneForChatroom(chatroomId: String): String? {
    // Returns userData.phoneNumber from the stored chatroom JSON. A missing row, a missing or
    // empty phone, bad JSON or an invalid database gives null.
    dbLock.readLock().lock()
    try {
        if (!isDatabaseValid) {
        return null
    }
    
    val db = dbHelper.readableDatabase
    val cursor = db.query(
        "chatrooms",
        arrayOf("doc_data"),
        "id = ?",
        arrayOf(chatroomId),
        null, null, null, "1"
    )
    
    var phoneNumber: String? = null
    if (cursor.moveToFirst()) {
        val docData = cursor.getString(0)
        try {
            val json = JSONObject(docData)
            val userData = json.optJSONObject("userData")
            // optString gives an empty string when phoneNumber is missing; the check below turns
            // that into null.
            val phone = userData?.optString("phoneNumber")
            if (!phone.isNullOrEmpty()) {
                // Only a non-empty phone is returned.
                phoneNumber = phone
            }
        } catch (e: Exception) {
            // Invalid JSON
        }
    }
    cursor.close()
    // The read lock is released in the finally block.
    return phoneNumber
    } finally {
        dbLock.readLock().unlock()
    }
}

// Run timestamp migrations
internal fun BackgroundSyncModule.runTimestampMigrations(context: Context, prefs: SharedPreferences) {
    // A stored version of 0, the default, means migration 1 has not run yet.
    val currentVersion = prefs.getInt(timestampMigrationVersionKey, 0)
    // Migration 1 runs once; afterwards the stored version is 1.
    if (currentVersion < 1) {
        // Drops a sync timestamp that has no rows behind it. For example, a stored timestamp with
        // an empty chatrooms table is removed. An invalid database counts as not empty here.
        if (prefs.contains(lastChatroomSyncKey) && isDatabaseEmpty()) {
            sendEvent("nativeDebug", mapOf(
                "message" to "🔄 Android: Migration v1 - Clearing orphaned timestamp (database is empty)",
                "platform" to "Android"
            ))
            // Removes only the chatroom sync timestamp.
            prefs.edit().remove(lastChatroomSyncKey).apply()
        }
        // The version is written whether or not the timestamp was removed, so the check never
        // repeats.
        prefs.edit().putInt(timestampMigrationVersionKey, currentMigrationVersion).apply()
    }
}

// ===========================================================================
// Database Recovery Functions
// ===========================================================================

/**
 * Checks if the SQLite database is corrupted and initiates recovery if needed
 */
internal fun BackgroundSyncModule.checkAndRecoverDatabaseIfCorrupted(context: Context) {
    // Opens its own read-only connection to the file, separate from dbHelper.
    val dbPath = ChatroomsDatabaseHelper.getExpoSqliteDatabasePath(context)
    // The file's existence decides whether a check is needed.
    val dbFile = File(dbPath)
    
    // If database doesn't exist, no recovery needed
    if (!dbFile.exists()) {
        // A missing file means the helper will create a new one, so there is nothing to check.
        return
    }
    
    // Try to open database and check integrity
    try {
        // A file that cannot be opened throws, and the catch below treats it as corrupted.
        val db = SQLiteDatabase.openDatabase(
            dbPath,
            null,
            SQLiteDatabase.OPEN_READONLY
        )
        
        // Try to execute integrity check
        if (isDatabaseCorrupted(db)) {
            // Reported before the reset begins.
            sendEvent("nativeDebug", mapOf(
                "message" to "⚠️ Detected corrupted SQLite database. Attempting recovery...",
                "platform" to "Android"
            ))
            
            // Closed before the reset so this connection does not hold the file.
            db.close()
            
            // Starts the asynchronous reset.
            resetDatabase(context)
        } else {
            // A healthy file is only closed.
            db.close()
        }
    } catch (e: Exception) {
        // An open failure is reported and treated as corruption.
        sendEvent("nativeDebug", mapOf(
            "message" to "⚠️ Could not open database, treating as corrupted: ${e.message}",
            "platform" to "Android"
        ))
        // Reset follows the failed open.
        resetDatabase(context)
    }
}

/**
 * Checks if the database is corrupted by running an integrity check
 */
private fun isDatabaseCorrupted(db: SQLiteDatabase): Boolean {
    try {
        // integrity_check returns one row reading "ok" when no problems are found; otherwise its
        // rows describe the problems.
        val cursor = db.rawQuery("PRAGMA integrity_check", null)
        // Only the first row is read.
        if (cursor.moveToFirst()) {
            val result = cursor.getString(0)
            // Closed before the decision is returned.
            cursor.close()
            // integrity_check returns "ok" if database is valid
            return result.lowercase() != "ok"
        }
        cursor.close()
        // No row counts as corrupted.
        return true // If we can't get a result, assume corrupted
    } catch (e: Exception) {
        return true // If integrity check fails, assume corrupted
    }
}

/**
 * Removes all database files (main db, WAL, and SHM)
 */
internal fun BackgroundSyncModule.removeDatabaseFiles(context: Context) {
    // Targets the main file plus the -wal and -shm files SQLite keeps beside it in write-ahead
    // logging mode.
    val dbPath = ChatroomsDatabaseHelper.getExpoSqliteDatabasePath(context)
    val dbFile = File(dbPath)
    // The write-ahead log file.
    val walFile = File("$dbPath-wal")
    // The shared-memory index file.
    val shmFile = File("$dbPath-shm")
    
    try {
        // File.delete returns false instead of throwing when a file is missing. The results are
        // not checked, so the success message is sent even when nothing was deleted.
        dbFile.delete()
        walFile.delete()
        shmFile.delete()
        // Sent after all three delete attempts.
        sendEvent("nativeDebug", mapOf(
            "message" to "🗑️ Android: Database files removed",
            "platform" to "Android"
        ))
    } catch (e: Exception) {
        // Reached only if a delete throws, for example on a security error.
        sendEvent("nativeDebug", mapOf(
            "message" to "⚠️ Android: Error removing database files: ${e.message}",
            "platform" to "Android"
        ))
    }
}

/**
 * Resets the database by removing files and clearing sync timestamps
 */
internal fun BackgroundSyncModule.resetDatabase(context: Context) {
    // Mark the database invalid immediately
    isDatabaseValid = false
    
    // Remove Firestore listeners immediately
    try {
        // Listeners stop first, so no snapshot callback can act on the database during the reset.
        firestoreListener?.remove()
        // Nulled so a later start skips the removal.
        firestoreListener = null
        firestoreFollowupListener?.remove()
        // Nulled so a later start skips the removal.
        firestoreFollowupListener = null
        // Every per-chatroom message listener is removed.
        messageListeners.values.forEach { it.remove() }
        // Clears the map so a later start finds no stale entry.
        messageListeners.clear()
    } catch (e: Exception) {
        // Ignore errors during listener removal
    }
    
    // Emit databaseReset event
    sendEvent("databaseReset", emptyMap())
    
    // The rest of the reset runs on a coroutine, and the caller returns at once. After a 150 ms
    // pause, the write lock waits for in-flight readers and stores that hold the read lock, then
    // the file is closed, deleted and reopened.
    CoroutineScope(Dispatchers.IO).launch {
        // Give in-flight operations a moment to finish
        delay(150)
        
        // Acquire write lock for exclusive access
        dbLock.write {
            // Close database helper to release all connections
            try {
                // Obtained inside the write lock, so no other operation is using it.
                val writableDb = dbHelper.writableDatabase
                // Closes only an open connection.
                if (writableDb.isOpen) {
                    // Closing releases the file before it is deleted.
                    writableDb.close()
                }
            } catch (e: Exception) {
                // Ignore if database is already closed
            }
            
            // Remove database files
            removeDatabaseFiles(context)
            
            // Clear sync timestamps
            val prefs = context.getSharedPreferences("BackgroundSync", Context.MODE_PRIVATE)
            // Clears the chatroom sync timestamp so the next sync starts over.
            prefs.edit().remove(lastChatroomSyncKey).apply()
            
            // Reinitialize database
            dbHelper = ChatroomsDatabaseHelper(context)
            
            // Mark database as valid again
            isDatabaseValid = true
            
            // Sent after the new helper is in place and the flag is set again.
            sendEvent("nativeDebug", mapOf(
                "message" to "✅ Android: Database reset complete",
                "platform" to "Android"
            ))
        }
    }
}

/**
 * Normalizes Firestore values to JSON-compatible types
 */
internal fun normalizeFirestoreValue(value: Any?): Any? {
    // Turns Firestore types into JSON-friendly values. Timestamp(1700000000, 999) becomes
    // 1700000000 (whole seconds), a GeoPoint becomes a latitude/longitude map, a DocumentReference
    // becomes its path string, and a Date becomes epoch seconds. Maps and lists are converted
    // recursively, with map keys turned into strings.
    return when (value) {
        is Timestamp -> value.seconds
        is GeoPoint -> mapOf(
            "latitude" to value.latitude,
            "longitude" to value.longitude
        )
        is DocumentReference -> value.path
        is Date -> value.time / 1000
        is Map<*, *> -> value.entries.associate { it.key.toString() to normalizeFirestoreValue(it.value) }
        is List<*> -> value.map { normalizeFirestoreValue(it) }
        // Values that are already JSON-friendly pass through; any other type becomes its toString
        // text.
        null, is String, is Number, is Boolean -> value
        else -> value.toString()
    }
}
