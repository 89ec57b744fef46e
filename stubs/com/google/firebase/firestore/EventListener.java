// Stand-in for Firebase Cloud Firestore (firebase-firestore is not served): a snapshot callback.
package com.google.firebase.firestore;

public interface EventListener<T> {
  void onEvent(T value, FirebaseFirestoreException error);
}
