// Stand-in for Firebase Cloud Firestore (firebase-firestore is not served): one document.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
  private final FirebaseFirestore firestore;
  private final String path;

  DocumentReference(FirebaseFirestore firestore, String path) {
    this.firestore = firestore;
    this.path = path;
  }

  public String getId() {
    return path.substring(path.lastIndexOf('/') + 1);
  }

  public String getPath() {
    return path;
  }

  public CollectionReference collection(String collectionPath) {
    return new CollectionReference(firestore, path + "/" + collectionPath);
  }

  /**
   * The returned task is already complete, whereas in Firestore the task of set completes only
   * once the backend has acknowledged the write.
   */
  public Task<Void> set(Map<String, Object> data) {
    firestore.write(path, data);
    return Tasks.forResult(null);
  }

  /** Sets one field, given as a dotted path into nested maps; the document has to exist. */
  @SuppressWarnings("unchecked")
  public Task<Void> update(String field, Object value) {
    synchronized (firestore) {
      Map<String, Object> data = firestore.read(path);
      if (data == null) return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path));
      String[] parts = field.split("\\.");
      Map<String, Object> target = data;
      for (int i = 0; i < parts.length - 1; i++) {
        if (!(target.get(parts[i]) instanceof Map)) target.put(parts[i], new HashMap<String, Object>());
        target = (Map<String, Object>) target.get(parts[i]);
      }
      target.put(parts[parts.length - 1], value);
      firestore.write(path, data);
    }
    return Tasks.forResult(null);
  }
}
