// Stand-in for FirebaseUI Auth's sign-in screen: no sign-in provider can be reached here, so it signs
// in the local user through the FirebaseAuth stand-in and returns RESULT_OK at once.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;

public class KickoffActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseAuth.getInstance().signInAnonymously();
        setResult(RESULT_OK);
        finish();
    }
}
