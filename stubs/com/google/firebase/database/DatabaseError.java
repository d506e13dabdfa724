// Replacement for the Firebase Realtime Database (see FirebaseDatabase). The local tree never fails,
// so nothing creates one; the type is what the listeners declare.
package com.google.firebase.database;

/**
 * Holds only a message, while Firebase's DatabaseError also carries a code.
 */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
