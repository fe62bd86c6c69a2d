// Stand-in for Google Sign-In (play-services-auth): nothing here answers its sign-in intent, so no one is signed in by it.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // Activity and options are ignored; the real client is built from both.
        return new GoogleSignInClient();
    }

    /** Reads the account that the sign-in activity answered with; without one, sign-in is required. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        Object account = data == null ? null : data.getSerializableExtra("googleSignInAccount");
        if (account instanceof GoogleSignInAccount) return Tasks.forResult((GoogleSignInAccount) account);
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }
}
