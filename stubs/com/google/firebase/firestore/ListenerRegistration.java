// Stand-in for Firebase Cloud Firestore (firebase-firestore is not served): a listener's handle.
package com.google.firebase.firestore;

public interface ListenerRegistration {
  void remove();
}
