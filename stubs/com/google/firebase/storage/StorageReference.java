// Replacement for Firebase Storage (not served here): a path inside the local bucket folder; the file work is done in the call and the result is returned as a finished Task.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        // Joins with a slash without normalizing, so doubled or trailing slashes stay, unlike
        // Firebase, which cleans the path.
        return new StorageReference(bucket, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public Task<StorageMetadata> getMetadata() {
        try {
            return Tasks.forResult(new StorageMetadata(bucketFile().lastModified()));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public Task<FileDownloadTask.TaskSnapshot> getFile(File destinationFile) {
        try {
            File source = bucketFile();
            File parent = destinationFile.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            Files.copy(source.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return Tasks.forResult(new FileDownloadTask.TaskSnapshot());
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public Task<Uri> getDownloadUrl() {
        try {
            // Gives a file: Uri of the bucket file, where Firebase gives an HTTPS download URL.
            return Tasks.forResult(Uri.fromFile(bucketFile()));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    private File bucketFile() throws FileNotFoundException {
        if (bucket == null) {
            throw new FileNotFoundException("system property storage.bucket is not set");
        }
        File file = new File(bucket, path);
        if (!file.isFile()) {
            throw new FileNotFoundException("object does not exist at location: " + path);
        }
        return file;
    }
}
