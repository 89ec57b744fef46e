package com.talroza.backgroundsync

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import me.leolin.shortcutbadger.ShortcutBadger
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * This Expo module keeps a local SQLite copy of chatrooms and messages, and forwards Firestore
 * snapshot changes to JS as events.
 */
class BackgroundSyncModule : Module() {
  
  /**
   * This is assigned in OnCreate, and any access before that throws.
   */
  internal lateinit var dbHelper: ChatroomsDatabaseHelper
  internal var firestoreListener: ListenerRegistration? = null
  internal var firestoreFollowupListener: ListenerRegistration? = null
  internal val messageListeners = mutableMapOf<String, ListenerRegistration>()
  internal var selectedChatroomId: String? = null
  
  // Database validity check
  @Volatile
  internal var isDatabaseValid: Boolean = true
  
  // Read-write lock for database operations
  internal val dbLock = ReentrantReadWriteLock()
  
  // User profile caches
  internal val userProfileCache = mutableMapOf<String, Map<String, Any?>>()
  internal val phoneNumberCache = mutableMapOf<String, String>()
  internal val bookingUnderCache = mutableMapOf<String, Map<String, Any?>>()
  
  // Chatrooms currently being enriched
  internal val enrichmentInProgress = mutableSetOf<String>()
  /**
   * This guards enrichmentInProgress so a chatroom is not enriched twice at once.
   */
  internal val enrichmentMutex = Mutex()
  
  // Timers for coalescing new / updated chatroom events
  internal var newChatroomTimer: Handler? = null
  internal var updatedChatroomTimer: Handler? = null
  internal val coalescedNewChatroomIds = mutableSetOf<String>()
  internal val coalescedUpdatedChatroomIds = mutableSetOf<String>()
  /**
   * Chatroom events arriving within 500 ms of each other are gathered into one emission.
   */
  internal val chatroomEventCoalesceMs = 500L
  
  // Coalescing timer for messagesSyncComplete
  internal var messagesSyncCompleteTimer: Handler? = null
  /**
   * These totals build up across the coalescing window until the single messagesSyncComplete event
   * goes out.
   */
  internal var pendingMessagesSyncCompleteTotalChatrooms = 0
  internal var pendingMessagesSyncCompleteTotalMessages = 0
  internal val messagesSyncCompleteCoalesceMs = 500L
  
  // OkHttpClient for background sync functions
  internal val httpClient = OkHttpClient.Builder()
    .connectTimeout(30, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .writeTimeout(30, TimeUnit.SECONDS)
    .build()
  
  // SharedPreferences keys
  internal val lastChatroomSyncKey = "LastChatroomSyncTS"
  internal val wipeSQLiteOnNextLaunchKey = "WipeSQLiteOnNextLaunch"
  internal val timestampMigrationVersionKey = "TimestampMigrationVersion"
  internal val currentMigrationVersion = 1

  override fun definition() = ModuleDefinition {
    Name("BackgroundSyncModule")

    Events("chatroomUpdate", "newChatroom", "messageUpdate", "nativeDebug", "initialSyncReady", "initialSyncComplete", "priorityMessagesReady", "messagesSyncProgress", "priorityMessagesSyncComplete", "messagesSyncComplete", "databaseReset")

    // Initialize database when module is created
    OnCreate {
      // If neither a React context nor an activity exists, this throws.
      val context = appContext.reactContext ?: appContext.currentActivity!!
      
      // Check if SQLite should be wiped on next launch
      val preferences = context.getSharedPreferences("BackgroundSync", Context.MODE_PRIVATE)
      // The wipe runs before dbHelper is built, so no open handle points at the removed files. The
      // sync timestamp is dropped too, so the next chatroom sync starts from nothing.
      if (preferences.getBoolean(wipeSQLiteOnNextLaunchKey, false)) {
        removeDatabaseFiles(context)
        preferences.edit().putBoolean(wipeSQLiteOnNextLaunchKey, false).apply()
        // Also clear the last sync timestamp since we wiped the database
        preferences.edit().remove(lastChatroomSyncKey).apply()
      }
      
      // Every read and write path uses dbHelper, which is assigned only here. Any call before this
      // point throws.
      dbHelper = ChatroomsDatabaseHelper(context)
      // This marks the database usable again after a wipe or reset in an earlier run.
      isDatabaseValid = true
      
      // Log database path for debugging
      val dbPath = ChatroomsDatabaseHelper.getExpoSqliteDatabasePath(context)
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
      // Zero or a negative count clears the badge instead of setting one.
      if (totalUnread > 0) {
        ShortcutBadger.applyCount(context, totalUnread)
      } else {
        ShortcutBadger.removeCount(context)
      }
      return@AsyncFunction "ok"
    }

    // API: Set Selected Chatroom ID
    AsyncFunction("setSelectedChatroomId") { chatroomId: String? ->
      selectedChatroomId = if (chatroomId.isNullOrEmpty()) null else chatroomId
      // An empty string is stored as null, the same as no selection.
      return@AsyncFunction "ok"
    }

    // API: Get Chatrooms from Native SQLite
    AsyncFunction("getChatroomsFromNative") { limit: Int ->
      dbLock.read {
        // An invalid database gives an empty list rather than an error, and the read lock keeps
        // truncation from running mid-query.
        if (!isDatabaseValid) return@AsyncFunction emptyList<Map<String, Any>>()
        
        val readableDb = dbHelper.readableDatabase
        val chatrooms = mutableListOf<Map<String, Any>>()
        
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
        
        while (cursor.moveToNext()) {
          val id = cursor.getString(0)
          val docDataJson = cursor.getString(1)
          // Times are stored in milliseconds and returned as fractional seconds, so 1700000000123
          // becomes 1700000000.123.
          val lastMessageTs = cursor.getLong(2)
          
          // A row whose JSON won't parse is still returned, with an empty data map, so JS keeps
          // its id and order.
          val data = try {
            JSONObject(docDataJson)
          } catch (e: Exception) {
            // Return empty JSONObject if parsing fails (corrupted data)
            JSONObject()
          }
          
          chatrooms.add(mapOf(
            "id" to id,
            "data" to data.toMap(),
            "lastMessageTSManager" to (lastMessageTs / 1000.0) // Return in seconds for JS
          ))
        }
        
        cursor.close()
        
        return@AsyncFunction chatrooms
      }
    }

    // API: Get Messages from Native SQLite
    AsyncFunction("getMessagesFromNative") { chatroomId: String, limit: Int ->
      dbLock.read {
        // An invalid database gives an empty list rather than an error.
        if (!isDatabaseValid) return@AsyncFunction emptyList<Map<String, Any>>()
        
        val readableDb = dbHelper.readableDatabase
        val messages = mutableListOf<Map<String, Any>>()
        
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
        
        while (cursor.moveToNext()) {
          val id = cursor.getString(0)
          val docDataJson = cursor.getString(1)
          val timestamp = cursor.getLong(2)
          
          val data = try {
            JSONObject(docDataJson)
          } catch (e: Exception) {
            // Return empty JSONObject if parsing fails (corrupted data)
            JSONObject()
          }
          
          messages.add(mapOf(
            "id" to id,
            "data" to data.toMap(),
            "timestamp" to (timestamp / 1000.0) // Return in seconds for JS
          ))
        }
        
        cursor.close()
        
        return@AsyncFunction messages
      }
    }

    // API: Run Initial Sync Task
    AsyncFunction("performInitialSync") { promise: Promise ->
      CoroutineScope(Dispatchers.IO).launch {
        // This runs on the IO dispatcher. The task itself is responsible for settling the promise.
        performInitialSyncTask(promise)
      }
    }

    // API: Run Messages Sync Task
    AsyncFunction("performMessagesSync") { chatroomIds: List<String>, promise: Promise ->
      CoroutineScope(Dispatchers.IO).launch {
        performMessagesSyncTask(chatroomIds, promise)
      }
    }

    // API: Fetch Chatrooms from Firebase (For Initial Sync)
    AsyncFunction("fetchChatroomsFromFirebase") { limit: Int, userId: String?, promise: Promise ->
      try {
        val firestore = FirebaseFirestore.getInstance()
        val query: Query
        
        // With no userId, the query is not filtered by manager or archive state, only capped by
        // limit.
        if (userId.isNullOrEmpty()) {
          query = firestore.collection("chatrooms")
            .limit(limit.toLong())
        } else {
          // This returns pinned chatrooms first, then the most recent, for one manager, with
          // archived chatrooms left out.
          query = firestore.collection("chatrooms")
            .whereArrayContains("managerUserIds", userId)
            .whereEqualTo("archivedByRestaurant", false)
            .orderBy("pinnedByRestaurant", Query.Direction.DESCENDING)
            .orderBy("lastMessageTSManager", Query.Direction.DESCENDING)
            .limit(limit.toLong())
        }
        
        // This blocks the calling thread until the query completes. A query failure is thrown here
        // and rejected below.
        val result = com.google.android.gms.tasks.Tasks.await(query.get())
        
        val chatrooms = mutableListOf<Map<String, Any?>>()
        result.documents.forEach { doc ->
          // Add id field to the chatroom data
          val docData: MutableMap<String, Any?> = doc.data?.toMutableMap() ?: mutableMapOf()
          // The document id overwrites any "id" field stored in the document data.
          docData["id"] = doc.id
          chatrooms.add(docData)
        }
        
        promise.resolve(chatrooms)
      } catch (error: Exception) {
        promise.reject("FETCH_CHATROOMS_ERROR", error.message ?: "error", error)
      }
    }

    // API: Bulk Upsert Chatrooms
    AsyncFunction("bulkUpsertChatrooms") { chatrooms: List<Map<String, Any?>>, promise: Promise ->
      CoroutineScope(Dispatchers.IO).launch {
        chatrooms.forEach { chatroom ->
          try {
            // Entries without a string id or a data map are skipped without notice.
            val chatroomId = chatroom["id"] as? String ?: return@forEach
            @Suppress("UNCHECKED_CAST")
            val chatroomDataMap = chatroom["data"] as? Map<String, Any?> ?: return@forEach
            
            // Handle both Firestore Timestamp and Number (seconds) for lastMessageTSManager
            val lastMessageTSRaw = chatroomDataMap["lastMessageTSManager"]
            // A Firestore Timestamp is converted to milliseconds. A plain number is read as
            // seconds, so 1700000000 becomes 1700000000000. A fraction is cut off first, so 1.9
            // stores 1000. Anything else stores 0, which sorts last under last_message_ts DESC.
            val lastMessageTS = when (lastMessageTSRaw) {
              is Timestamp -> lastMessageTSRaw.toDate().time  // Firestore Timestamp -> milliseconds
              is Number -> lastMessageTSRaw.toLong() * 1000L  // Seconds -> milliseconds
              else -> 0L
            }
            
            // The write lock is taken per row, so reads can run between rows of one batch. An
            // invalid database skips each remaining row one by one rather than ending the loop.
            dbLock.write {
              if (!isDatabaseValid) return@forEach
              val values = ContentValues().apply {
                put("id", chatroomId)
                put("doc_data", JSONObject(chatroomDataMap).toString())
                put("last_message_ts", lastMessageTS)
              }
              // A row with a conflicting key is replaced as a whole, so doc_data is never merged.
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
        // This resolves "success" even when rows were skipped for a missing id or data, or failed
        // inside the try.
        promise.resolve("success")
      }
    }

    // API: Bulk Upsert Messages
    AsyncFunction("bulkUpsertMessages") { messages: List<Map<String, Any?>>, promise: Promise ->
      CoroutineScope(Dispatchers.IO).launch {
        messages.forEach { message ->
          try {
            val messageId = message["id"] as? String ?: return@forEach
            @Suppress("UNCHECKED_CAST")
            val messageDataMap = message["data"] as? Map<String, Any?> ?: return@forEach
            val chatroomId = message["chatroomId"] as? String ?: return@forEach
            
            // Handle both Firestore Timestamp and Number (seconds) for timestamp
            val timestampRaw = messageDataMap["sentAt"] ?: messageDataMap["createdAt"] ?: message["timestamp"]
            // The time is taken from sentAt, then createdAt, then the outer timestamp. A number is
            // read as seconds, as above. With none of them, the current time is used, so such a
            // message sorts as the newest in its chatroom.
            val timestamp = when (timestampRaw) {
              is Timestamp -> timestampRaw.toDate().time  // Firestore Timestamp -> milliseconds
              is Number -> timestampRaw.toLong() * 1000L  // Seconds -> milliseconds
              else -> System.currentTimeMillis()
            }
            
            dbLock.write {
              if (!isDatabaseValid) return@forEach
              val values = ContentValues().apply {
                put("id", messageId)
                put("chatroom_id", chatroomId)
                put("doc_data", JSONObject(messageDataMap).toString())
                put("timestamp", timestamp)
              }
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
        promise.resolve("success")
      }
    }

    // API: Start Native Firestore Listener
    AsyncFunction("startFirestoreListener") { promise: Promise ->
      try {
        // Get current authenticated user
        val currentUser = FirebaseAuth.getInstance().currentUser
        val userID = currentUser?.uid
        
        // No signed-in user resolves rather than rejects, and no listener is attached.
        if (userID == null) {
          sendEvent("nativeDebug", mapOf(
            "message" to "Android Firestore listener not started: no authenticated user",
            "platform" to "Android"
          ))
          promise.resolve("No authenticated user")
          return@AsyncFunction
        }
        
        sendEvent("nativeDebug", mapOf(
          "message" to "👤 Android: Current user ID: $userID",
          "platform" to "Android"
        ))
        
        val firestore = FirebaseFirestore.getInstance()
        
        // Remove existing listeners
        firestoreListener?.remove()
        // Both listeners are removed before new ones are attached, so repeated calls never stack
        // listeners.
        firestoreFollowupListener?.remove()
        
        // Start main chatrooms listener
        val mainQuery = firestore.collection("chatrooms")
          .whereArrayContains("managerUserIds", userID)
          .whereEqualTo("archivedByRestaurant", false)
          .orderBy("pinnedByRestaurant", Query.Direction.DESCENDING) // pinned first
          .orderBy("lastMessageTSManager", Query.Direction.DESCENDING) // then most recent
          .limit(1)
        
        // With limit(1), only the top pinned-then-latest chatroom is watched. ADDED and MODIFIED
        // are both sent to JS as type "updated".
        firestoreListener = mainQuery.addSnapshotListener { querySnapshot, error ->
          if (error != null) {
            return@addSnapshotListener
          }
          
          querySnapshot?.documentChanges?.forEach { change ->
            // Documents leaving the query window are kept locally
            if (change.type == DocumentChange.Type.REMOVED) {
              return@forEach
            }
            val docId = change.document.id
            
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
        
        // Only ADDED changes are forwarded here, so later edits to a followup chatroom already in
        // the window produce no event.
        firestoreFollowupListener = followupQuery.addSnapshotListener { querySnapshot, error ->
          if (error != null) {
            return@addSnapshotListener
          }
          
          querySnapshot?.documentChanges?.forEach { change ->
            val docId = change.document.id
            
            if (change.type == DocumentChange.Type.ADDED) {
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
        }
        
        promise.resolve("Native Firestore listener started successfully")
      } catch (error: Exception) {
        promise.reject("FIRESTORE_ERROR", error.message ?: "error", error)
      }
    }

    // API: Stop Native Firestore Listener
    AsyncFunction("stopFirestoreListener") { promise: Promise ->
      try {
        firestoreListener?.remove()
        firestoreListener = null
        firestoreFollowupListener?.remove()
        firestoreFollowupListener = null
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
        
        val firestore = FirebaseFirestore.getInstance()
        
        // Get last local message timestamp (milliseconds) for incremental sync
        val lastLocalTimestamp = getLastLocalMessageTimestamp(chatroomId)
        
        // The messages subcollection sits under either "followup-chatrooms" or "chatrooms", chosen
        // by isFollowup. Only the newest 200 by sentAt are watched.
        var query = firestore.collection(if (isFollowup) "followup-chatrooms" else "chatrooms")
          .document(chatroomId)
          .collection("messages")
          .orderBy("sentAt", Query.Direction.DESCENDING)
          .limit(200)
        
        // Timestamp(seconds, 0) drops the milliseconds, so 1700000000750 ms becomes 1700000000 s.
        // The last local message (at .750) is still greater than that bound and is delivered
        // again. The upsert by id absorbs the repeat.
        if (lastLocalTimestamp > 0) {
          // Only listen to messages after our last local message
          query = query.whereGreaterThan("sentAt", Timestamp(lastLocalTimestamp / 1000, 0))
        }
        
        val listener = query.addSnapshotListener { querySnapshot, error ->
          if (error != null) {
            return@addSnapshotListener
          }
          
          querySnapshot?.documentChanges?.forEach { change ->
            when (change.type) {
              DocumentChange.Type.ADDED, DocumentChange.Type.MODIFIED -> {
                val messageData = change.document.data
                val timestamp = messageData["sentAt"] as? Timestamp
                // A message whose sentAt is missing or not a Timestamp is stamped with the current
                // time, in seconds with a fraction.
                val msgTimestamp = timestamp?.toDate()?.time?.toDouble()?.div(1000) ?: (System.currentTimeMillis() / 1000.0)
                
                // Emit changes
                sendEvent("messageUpdate", mapOf(
                  "id" to change.document.id,
                  "chatroomId" to chatroomId,
                  "data" to messageData,
                  "timestamp" to msgTimestamp
                ))
              }
              
              DocumentChange.Type.REMOVED -> {
                // Documents leaving the query window are kept locally
              }
            }
          }
        }
        
        // Any listener for this chatroom was removed at the start, so this map holds at most one
        // per chatroom.
        messageListeners[chatroomId] = listener
        
        promise.resolve("Messages listener started for $chatroomId")
      } catch (error: Exception) {
        promise.reject("MESSAGES_LISTENER_ERROR", error.message ?: "error", error)
      }
    }

    // API: Stop Messages Listener
    AsyncFunction("stopMessagesListener") { chatroomId: String, promise: Promise ->
      try {
        messageListeners[chatroomId]?.remove()
        // A chatroom with no listener passes through both calls and still resolves.
        messageListeners.remove(chatroomId)
        promise.resolve("Messages listener stopped for $chatroomId")
      } catch (error: Exception) {
        promise.reject("STOP_MESSAGES_LISTENER_ERROR", error.message ?: "error", error)
      }
    }

    // API: Get Expo SQLite Database Path
    AsyncFunction("getExpoSqliteDatabasePath") {
      val context = appContext.reactContext ?: appContext.currentActivity!!
      return@AsyncFunction ChatroomsDatabaseHelper.getExpoSqliteDatabasePath(context)
    }

    // API: Truncate SQLite Database for Logout
    AsyncFunction("truncateSQLiteForLogout") { promise: Promise ->
      try {
        val context = appContext.reactContext ?: appContext.currentActivity!!
        
        // The write lock keeps reads and upserts out while both tables are emptied.
        dbLock.write {
          if (!isDatabaseValid) {
            sendEvent("nativeDebug", mapOf(
              "message" to "⚠️ Android: Cannot truncate - database is not valid",
              "platform" to "Android"
            ))
            promise.reject("TRUNCATE_ERROR", "Database is not valid", null)
            // return@write leaves the lock block with the promise already rejected, so neither
            // catch below runs.
            return@write
          }
          
          val writableDb = dbHelper.writableDatabase
          if (!writableDb.isOpen) {
            sendEvent("nativeDebug", mapOf(
              "message" to "⚠️ Android: Cannot truncate - database is not open",
              "platform" to "Android"
            ))
            promise.reject("TRUNCATE_ERROR", "Database is not open", null)
            return@write
          }
          
          // Both deletes commit together or not at all, so messages are never left without their
          // chatrooms or the reverse.
          writableDb.beginTransaction()
          try {
            // Delete ALL rows from messages table
            writableDb.delete("messages", null, null)
            
            // Delete ALL rows from chatrooms table
            writableDb.delete("chatrooms", null, null)
            
            writableDb.setTransactionSuccessful()
            
            // Clear the last sync timestamp from SharedPreferences
            context.getSharedPreferences("BackgroundSync", Context.MODE_PRIVATE).edit().remove(lastChatroomSyncKey).apply()
            
            promise.resolve("truncated")
          } finally {
            // Always end the transaction, even if an error occurred
            writableDb.endTransaction()
          }
        }
      } catch (error: IllegalStateException) {
        // A closed database throws IllegalStateException when opened or written. That case gets
        // its own debug event and message.
        sendEvent("nativeDebug", mapOf(
          "message" to "❌ Android: Cannot truncate - database is closed: ${error.message}",
          "platform" to "Android"
        ))
        promise.reject("TRUNCATE_ERROR", "Database is closed: ${error.message}", error)
      } catch (error: Exception) {
        promise.reject("TRUNCATE_ERROR", error.message ?: "error", error)
      }
    }

    // API: Reset SQLite Database
    AsyncFunction("resetSQLiteDatabase") { promise: Promise ->
      try {
        val context = appContext.reactContext ?: appContext.currentActivity!!
        resetDatabase(context)
        promise.resolve("ok")
      } catch (error: Exception) {
        promise.reject("RESET_ERROR", error.message ?: "error", error)
      }
    }

    // API: Schedule SQLite Wipe on Next Launch
    AsyncFunction("scheduleWipeSQLiteOnNextLaunch") { promise: Promise ->
      try {
        val context = appContext.reactContext ?: appContext.currentActivity!!
        val preferences = context.getSharedPreferences("BackgroundSync", Context.MODE_PRIVATE)
        // OnCreate reads and clears this flag on the next launch.
        preferences.edit().putBoolean(wipeSQLiteOnNextLaunchKey, true).apply()
        promise.resolve("scheduled")
      } catch (error: Exception) {
        promise.reject("SCHEDULE_ERROR", error.message ?: "error", error)
      }
    }

    // API: Wipe SQLite Now
    AsyncFunction("wipeSQLiteNow") { promise: Promise ->
      try {
        val context = appContext.reactContext ?: appContext.currentActivity!!
        resetDatabase(context)
        promise.resolve("wiped")
      } catch (error: Exception) {
        promise.reject("WIPE_ERROR", error.message ?: "error", error)
      }
    }
  }
}
