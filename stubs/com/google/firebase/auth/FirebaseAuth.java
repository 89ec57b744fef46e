// Stand-in for Firebase Authentication (firebase-auth is not served; sign-in is a service that is
// not rebuilt): it holds the signed-in user. signIn(uid) is this stand-in's own way to sign in.
package com.google.firebase.auth;

import java.util.UUID;

public class FirebaseAuth {
  private static final FirebaseAuth INSTANCE = new FirebaseAuth();

  private volatile FirebaseUser currentUser;

  public static FirebaseAuth getInstance() {
    return INSTANCE;
  }

  public FirebaseUser getCurrentUser() {
    return currentUser;
  }

  public void signIn(String uid) {
    currentUser = new FirebaseUser(uid, UUID.randomUUID().toString());
  }

  public void signOut() {
    currentUser = null;
  }
}
