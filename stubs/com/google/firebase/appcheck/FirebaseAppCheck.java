// Stand-in for Firebase App Check (not served; an attestation service, not rebuilt): it gives one
// token per app run.
package com.google.firebase.appcheck;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public class FirebaseAppCheck {
  private static final FirebaseAppCheck INSTANCE = new FirebaseAppCheck();

  private final AppCheckTokenResult token = new AppCheckTokenResult(UUID.randomUUID().toString());

  public static FirebaseAppCheck getInstance() {
    return INSTANCE;
  }

  public Task<AppCheckTokenResult> getAppCheckToken(boolean forceRefresh) {
    return Tasks.forResult(token);
  }
}
