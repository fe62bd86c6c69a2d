// Stand-in for Google Sign-In's client (play-services-auth): its intent names the Google sign-in activity, which is not here.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage("com.google.android.gms");
    }

    public Task<Void> signOut() {
        // Succeeds at once, clearing nothing.
        return Tasks.forResult(null);
    }
}
