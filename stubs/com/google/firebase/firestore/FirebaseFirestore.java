// Stand-in for Firebase Cloud Firestore (firebase-firestore is not served): an in-memory document
// store with the queries and snapshot listeners that the project uses. Clients write with set().
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
  private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

  /** Document path to its data. */
  private final Map<String, Map<String, Object>> documents = new TreeMap<>();
  private final List<Query.Listener> listeners = new ArrayList<>();

  public static FirebaseFirestore getInstance() {
    return INSTANCE;
  }

  public CollectionReference collection(String collectionPath) {
    return new CollectionReference(this, collectionPath);
  }

  /** The documents directly in a collection, by id. */
  synchronized Map<String, Map<String, Object>> documentsIn(String collectionPath) {
    Map<String, Map<String, Object>> found = new LinkedHashMap<>();
    documents.forEach((path, data) -> {
      int slash = path.lastIndexOf('/');
      if (path.substring(0, slash).equals(collectionPath)) found.put(path.substring(slash + 1), Values.copyMap(data));
    });
    return found;
  }

  synchronized Map<String, Object> read(String documentPath) {
    Map<String, Object> data = documents.get(documentPath);
    return data == null ? null : Values.copyMap(data);
  }

  void write(String documentPath, Map<String, Object> data) {
    List<Query.Listener> toNotify;
    synchronized (this) {
      documents.put(documentPath, Values.copyMap(data));
      toNotify = new ArrayList<>(listeners);
    }
    for (Query.Listener listener : toNotify) listener.refresh();
  }

  synchronized void addListener(Query.Listener listener) {
    listeners.add(listener);
  }

  synchronized void removeListener(Query.Listener listener) {
    listeners.remove(listener);
  }
}
