// Stand-in for Firebase Realtime Database (firebase-database is not served): an in-memory tree of
// values; clients write with DatabaseReference.setValue().
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {
  private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

  final Map<String, Object> root = new HashMap<>();

  public static FirebaseDatabase getInstance() {
    return INSTANCE;
  }

  public DatabaseReference getReference(String path) {
    return new DatabaseReference(this, path);
  }
}
