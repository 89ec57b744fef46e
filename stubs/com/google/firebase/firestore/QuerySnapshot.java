// Stand-in for Firebase Cloud Firestore (firebase-firestore is not served): a query result.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Firestore's QuerySnapshot, this stub is not Iterable and has no size() or isEmpty().
 */
public class QuerySnapshot {
  private final List<QueryDocumentSnapshot> documents;
  private final List<DocumentChange> documentChanges;

  QuerySnapshot(List<QueryDocumentSnapshot> documents, List<DocumentChange> documentChanges) {
    this.documents = documents;
    this.documentChanges = documentChanges;
  }

  public List<DocumentSnapshot> getDocuments() {
    return new ArrayList<>(documents);
  }

  public List<DocumentChange> getDocumentChanges() {
    return documentChanges;
  }
}
