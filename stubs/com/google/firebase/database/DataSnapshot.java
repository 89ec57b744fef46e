// Stand-in for Firebase Realtime Database (firebase-database is not served): a value as read.
package com.google.firebase.database;

public class DataSnapshot {
  private final Object value;

  DataSnapshot(Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }
}
