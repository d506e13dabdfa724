// Replacement for Firebase Dynamic Links (the service is gone): builds the link from the given
// parameters, https://<domain>/?link=<link>&apn=<package>, with no server and no shortening.
package com.google.firebase.dynamiclinks;

public class FirebaseDynamicLinks {
    private static FirebaseDynamicLinks instance;

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) {
            instance = new FirebaseDynamicLinks();
        }
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }
}
