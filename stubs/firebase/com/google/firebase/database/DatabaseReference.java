/*
 * Stand-in for the Firebase Realtime Database SDK's DatabaseReference (see FirebaseDatabase): a
 * path in the database, its children and writes to it.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null, null);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(database, this.path + "/" + path);
    }

    /** A new child whose key sorts after every earlier one, so key order is time order. */
    public DatabaseReference push() {
        return child(database.push_key());
    }

    /** Each key is a path under this reference; a null value deletes. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            values.put(path + "/" + entry.getKey(), entry.getValue());
        }
        return result(database.write(values));
    }

    public Task<Void> removeValue() {
        return result(database.write(Collections.singletonMap(path, null)));
    }

    private static Task<Void> result(boolean written) {
        return written ? Tasks.forResult(null) : Tasks.forException(new Exception("Permission denied"));
    }
}
