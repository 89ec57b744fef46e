// Stand-in for Firebase Cloud Firestore (firebase-firestore is not served): a collection.
package com.google.firebase.firestore;

public class CollectionReference extends Query {
  CollectionReference(FirebaseFirestore firestore, String path) {
    super(firestore, path);
  }

  public DocumentReference document(String documentId) {
    return new DocumentReference(firestore, collectionPath + "/" + documentId);
  }
}
