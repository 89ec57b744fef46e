// Stand-in for Firebase Cloud Firestore (firebase-firestore is not served): a document as read.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
  private final String id;
  final Map<String, Object> data;

  DocumentSnapshot(String id, Map<String, Object> data) {
    this.id = id;
    this.data = data;
  }

  public String getId() {
    return id;
  }

  public Map<String, Object> getData() {
    return data == null ? null : Values.copyMap(data);
  }
}
