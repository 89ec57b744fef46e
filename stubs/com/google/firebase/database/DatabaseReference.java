// Stand-in for Firebase Realtime Database (firebase-database is not served): a path in the tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.Map;

public class DatabaseReference {
  private final FirebaseDatabase database;
  private final String[] keys;

  DatabaseReference(FirebaseDatabase database, String path) {
    this.database = database;
    this.keys = path.split("/");
  }

  public DatabaseReference child(String key) {
    return new DatabaseReference(database, String.join("/", keys) + "/" + key);
  }

  public Task<DataSnapshot> get() {
    synchronized (database) {
      Object node = database.root;
      // getValue returns the stored object itself, unlike Firebase, which returns integers as Long
      // and nested values as new maps or lists.
      for (String key : keys) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
      return Tasks.forResult(new DataSnapshot(node));
    }
  }

  @SuppressWarnings("unchecked")
  public Task<Void> setValue(Object value) {
    synchronized (database) {
      Map<String, Object> node = database.root;
      for (int i = 0; i < keys.length - 1; i++) {
        if (!(node.get(keys[i]) instanceof Map)) node.put(keys[i], new HashMap<String, Object>());
        node = (Map<String, Object>) node.get(keys[i]);
      }
      node.put(keys[keys.length - 1], value);
    }
    return Tasks.forResult(null);
  }
}
