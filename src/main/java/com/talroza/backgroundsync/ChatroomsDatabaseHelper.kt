package com.talroza.backgroundsync

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

/**
 * Opens the same SQLite file that expo-sqlite opens for the app, so native sync and JS share one
 * copy of chatrooms and messages.
 */
class ChatroomsDatabaseHelper(context: Context) :
  SQLiteOpenHelper(context, getExpoSqliteDatabasePath(context), null, DATABASE_VERSION) {

  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL("CREATE TABLE IF NOT EXISTS chatrooms (id TEXT PRIMARY KEY, doc_data TEXT, last_message_ts INTEGER, updated_at INTEGER)")
    db.execSQL("CREATE TABLE IF NOT EXISTS messages (id TEXT PRIMARY KEY, chatroom_id TEXT, doc_data TEXT, timestamp INTEGER, created_at INTEGER)")
    db.execSQL("CREATE INDEX IF NOT EXISTS idx_messages_chatroom_timestamp ON messages (chatroom_id, timestamp)")
  }

  // Version 1 is the only schema so far, so there is nothing to migrate.
  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

  companion object {
    const val DATABASE_NAME = "chatrooms.db"
    const val DATABASE_VERSION = 1

    /** expo-sqlite keeps its databases in <filesDir>/SQLite; the folder is created if missing. */
    fun getExpoSqliteDatabasePath(context: Context): String {
      val directory = File(context.filesDir, "SQLite")
      directory.mkdirs()
      return File(directory, DATABASE_NAME).absolutePath
    }
  }
}
