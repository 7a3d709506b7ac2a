// Replacement for Firebase Storage (not served here): only holds TaskSnapshot, the result type of StorageReference.getFile, which returns a finished Task of it.
package com.google.firebase.storage;

public final class FileDownloadTask {
    private FileDownloadTask() {
    }

    public static final class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
