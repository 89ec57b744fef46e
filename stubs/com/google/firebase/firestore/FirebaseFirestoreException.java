// Stand-in for Firebase Cloud Firestore (firebase-firestore is not served): a failed operation.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
  public FirebaseFirestoreException(String message) {
    super(message);
  }
}
