/*
 * Robolectric tests that drive BackgroundSyncModule's local SQLite functions through
 * ModuleTestHost. They cover the database file path, scheduled and immediate wipes, recovery from
 * a corrupt file, a one-time preferences migration, launcher badge broadcasts, and the order in
 * which stored chatrooms and messages come back. Every host runs on the same application context,
 * so a second start() acts as the next app launch over the same file and preferences. Rows go in
 * through bulkUpsertChatrooms or bulkUpsertMessages and come back through getChatroomsFromNative
 * or getMessagesFromNative, which take a Double limit.
 */
package com.talroza.backgroundsync

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import expo.modules.kotlin.ModuleHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocalDatabaseTest : ModuleTestHost() {
  /**
   * Builds a chatroom in the shape the upsert function takes: an id plus a data map whose
   * lastMessageTSManager, in seconds, is passed as a Double.
   */
  private fun chatroom(id: String, seconds: Long) = mapOf("id" to id, "data" to mapOf("name" to id, "lastMessageTSManager" to seconds.toDouble()))

  /**
   * Keeps only the ids, in the order the module returns them, with a default limit of 50.
   */
  private fun ids(host: ModuleHost, limit: Double = 50.0) =
    (host.call("getChatroomsFromNative", limit) as List<*>).map { (it as Map<*, *>)["id"] }

  @Test
  fun onCreateOpensTheDatabaseAtTheExpoSqlitePath() {
    val host = start()
    val path = host.call("getExpoSqliteDatabasePath") as String
    assertEquals(File(context.filesDir, "SQLite/chatrooms.db").absolutePath, path)
    // The module reports its path in a nativeDebug event at start, which debugMessages reads back.
    assertTrue(debugMessages().contains("📁 Android: Database path: $path"))
    // One upsert makes the module write to the database before the file check.
    host.call("bulkUpsertChatrooms", listOf(chatroom("a", 1)))
    assertTrue(File(path).isFile)
  }

  @Test
  fun scheduledWipeTakesEffectAtTheNextOnCreate() {
    val first = start()
    first.call("bulkUpsertChatrooms", listOf(chatroom("a", 1)))
    // A stored sync timestamp lets the test see that the next launch removes it along with the
    // rows.
    preferences.edit().putLong("LastChatroomSyncTS", 5).commit()
    assertEquals("scheduled", first.call("scheduleWipeSQLiteOnNextLaunch"))
    // Scheduling alone changes nothing yet: the first host still reads its row.
    assertEquals(listOf("a"), ids(first))

    // A second start acts as the next launch. The flag is read with a default of true, so a false
    // result means the key is present and has been cleared.
    val second = start()
    assertEquals(emptyList<Any>(), ids(second))
    assertFalse(preferences.contains("LastChatroomSyncTS"))
    assertFalse(preferences.getBoolean("WipeSQLiteOnNextLaunch", true))
  }

  @Test
  fun aFileThatIsNotADatabaseIsReset() {
    // Writes 1,500 bytes of plain text (15 characters repeated 100 times) where the database file
    // goes, before any host opens it.
    File(ChatroomsDatabaseHelper.getExpoSqliteDatabasePath(context)).writeText("not a database ".repeat(100))
    val host = start()
    // Opening such a file emits exactly one databaseReset event. The reset then finishes on
    // another thread, so the test waits before writing.
    assertEquals(1, events("databaseReset").size)
    awaitResetComplete()
    host.call("bulkUpsertChatrooms", listOf(chatroom("a", 1)))
    assertEquals(listOf("a"), ids(host))
  }

  @Test
  fun migrationV1DropsAnOrphanedSyncTimestampOnce() {
    // The first start finds LastChatroomSyncTS with no TimestampMigrationVersion, removes the
    // timestamp and records version 1. A timestamp written afterwards survives the next start
    // because the migration does not run again.
    preferences.edit().putLong("LastChatroomSyncTS", 5).commit()
    start()
    assertFalse(preferences.contains("LastChatroomSyncTS"))
    assertEquals(1, preferences.getInt("TimestampMigrationVersion", 0))

    preferences.edit().putLong("LastChatroomSyncTS", 5).commit()
    start()
    assertEquals(5L, preferences.getLong("LastChatroomSyncTS", 0))
  }

  @Test
  fun setBadgeCountReachesTheLauncherAndClearsAtZeroOrLess() {
    // Gives Robolectric's package manager a launcher activity for this app, a home activity and a
    // receiver for android.intent.action.BADGE_COUNT_UPDATE, the setup under which the badge
    // broadcast is expected.
    val packageManager = shadowOf(context.packageManager)
    val app = ComponentName(context.packageName, "com.example.MainActivity")
    packageManager.addActivityIfNotPresent(app)
    packageManager.addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    val home = ComponentName("com.example.launcher", "com.example.launcher.Home")
    packageManager.addActivityIfNotPresent(home)
    packageManager.addIntentFilterForActivity(home, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) })
    val receiver = ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver")
    packageManager.addReceiverIfNotPresent(receiver)
    packageManager.addIntentFilterForReceiver(receiver, IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"))
    val host = start()
    // Reads the badge_count extra of every broadcast sent so far; -99 would mark a broadcast
    // without that extra.
    val badgeCounts = { shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).broadcastIntents.map { it.getIntExtra("badge_count", -99) } }

    assertEquals("ok", host.call("setBadgeCount", 3.0))
    assertEquals(listOf(3), badgeCounts())
    // A negative count is sent as 0, so the broadcasts read 3 and then 0.
    host.call("setBadgeCount", -1.0)
    assertEquals(listOf(3, 0), badgeCounts())
  }

  @Test
  fun upsertedChatroomsComeBackNewestFirstWithinTheLimit() {
    val host = start()
    // Inserted out of order. With limit 2, new (1,700,000,300) and then mid (1,700,000,100) come
    // back and old is dropped. The data map holds the timestamp as an Int, while the top-level
    // lastMessageTSManager is a Double.
    host.call("bulkUpsertChatrooms", listOf(chatroom("old", 1_700_000_000), chatroom("new", 1_700_000_300), chatroom("mid", 1_700_000_100)))
    val chatrooms = host.call("getChatroomsFromNative", 2.0) as List<*>
    assertEquals(
      listOf(
        mapOf("id" to "new", "data" to mapOf("name" to "new", "lastMessageTSManager" to 1_700_000_300), "lastMessageTSManager" to 1_700_000_300.0),
        mapOf("id" to "mid", "data" to mapOf("name" to "mid", "lastMessageTSManager" to 1_700_000_100), "lastMessageTSManager" to 1_700_000_100.0)
      ),
      chatrooms
    )
  }

  @Test
  fun upsertedMessagesComeBackPerChatroomNewestFirst() {
    val host = start()
    // m2 carries createdAt instead of sentAt yet still sorts first by its 1,700,000,060, so either
    // field serves as the timestamp. m3 belongs to c2 and is left out of the c1 query.
    host.call(
      "bulkUpsertMessages",
      listOf(
        mapOf("id" to "m1", "chatroomId" to "c1", "data" to mapOf("text" to "hi", "sentAt" to 1_700_000_000.0)),
        mapOf("id" to "m2", "chatroomId" to "c1", "data" to mapOf("text" to "there", "createdAt" to 1_700_000_060.0)),
        mapOf("id" to "m3", "chatroomId" to "c2", "data" to mapOf("text" to "other", "sentAt" to 1_700_000_030.0))
      )
    )
    val messages = host.call("getMessagesFromNative", "c1", 10.0) as List<*>
    assertEquals(
      listOf(
        mapOf("id" to "m2", "data" to mapOf("text" to "there", "createdAt" to 1_700_000_060), "timestamp" to 1_700_000_060.0),
        mapOf("id" to "m1", "data" to mapOf("text" to "hi", "sentAt" to 1_700_000_000), "timestamp" to 1_700_000_000.0)
      ),
      messages
    )
  }

  @Test
  fun truncateForLogoutEmptiesBothTablesAndDropsTheSyncTimestamp() {
    val host = start()
    host.call("bulkUpsertChatrooms", listOf(chatroom("a", 1)))
    // Puts a row in the messages table as well, so truncation is checked on both tables.
    host.call("bulkUpsertMessages", listOf(mapOf("id" to "m1", "chatroomId" to "a", "data" to mapOf("sentAt" to 1.0))))
    preferences.edit().putLong("LastChatroomSyncTS", 5).commit()
    assertEquals("truncated", host.call("truncateSQLiteForLogout"))
    assertEquals(emptyList<Any>(), ids(host))
    assertEquals(emptyList<Any>(), host.call("getMessagesFromNative", "a", 10.0))
    assertFalse(preferences.contains("LastChatroomSyncTS"))
  }

  @Test
  fun resetAndWipeNowLeaveAWorkingEmptyDatabase() {
    val host = start()
    // Runs the same checks for both reset calls on one host. The databaseReset events and
    // completion messages accumulate, so i + 1 expects 1 after the first call and 2 after the
    // second.
    listOf("resetSQLiteDatabase" to "ok", "wipeSQLiteNow" to "wiped").forEachIndexed { i, (function, answer) ->
      host.call("bulkUpsertChatrooms", listOf(chatroom("a", 1)))
      preferences.edit().putLong("LastChatroomSyncTS", 5).commit()
      assertEquals(answer, host.call(function))
      assertEquals(i + 1, events("databaseReset").size)
      awaitResetComplete(i + 1)
      assertEquals(emptyList<Any>(), ids(host))
      assertFalse(preferences.contains("LastChatroomSyncTS"))
      // A fresh write after the reset shows the database is usable again, not just empty.
      host.call("bulkUpsertChatrooms", listOf(chatroom("b", 2)))
      assertEquals(listOf("b"), ids(host))
    }
  }
}
