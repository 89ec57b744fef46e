// Stand-in for Firebase Authentication (firebase-auth is not served): the signed-in user.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
  private final String uid;
  private final String idToken;

  FirebaseUser(String uid, String idToken) {
    this.uid = uid;
    this.idToken = idToken;
  }

  public String getUid() {
    return uid;
  }

  public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
    return Tasks.forResult(new GetTokenResult(idToken));
  }
}
