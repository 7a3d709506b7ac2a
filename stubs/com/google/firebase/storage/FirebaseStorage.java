// Replacement for Firebase Storage (not served here): serves the local folder named by the system property storage.bucket as the bucket.
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    // The bucket folder is read here, so a test can set the property before the app asks.
    public StorageReference getReference() {
        return new StorageReference(System.getProperty("storage.bucket"), "");
    }
}
