/*
 * Stand-in for the Firebase Realtime Database SDK, which no registry here serves: a small working
 * database in this process with the calls that the app makes. The data lives in memory for the run
 * and starts from stub-data.json (stubs/data). Listeners are called on the main thread, after the
 * call that asks for them has returned. Tests may deny reads or writes under a path, as the
 * database's security rules would.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private Object data;
    private long last_key;
    private final List<Listener> listeners = new ArrayList<>();
    private final Set<String> denied_reads = new HashSet<>();
    private final Set<String> denied_writes = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private static class Listener {
        Query query;
        ValueEventListener listener;
        Object last;
    }

    private FirebaseDatabase() {
        try (InputStream in = FirebaseDatabase.class.getClassLoader().getResourceAsStream("stub-data.json")) {
            data = from_json(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stub-data.json can't be read", e);
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /**
     * For tests: forgets every listener and the data written, so the next getInstance starts again
     * from the data file.
     */
    public static synchronized void reset() {
        instance = null;
    }

    /** For tests: from now on, reads at or under the path are cancelled with "Permission denied". */
    public static synchronized void deny_read(String path) {
        getInstance().denied_reads.add(path);
    }

    /** For tests: from now on, writes at or under the path fail with "Permission denied". */
    public static synchronized void deny_write(String path) {
        getInstance().denied_writes.add(path);
    }

    private static boolean under(String path, Set<String> rules) {
        String keys = String.join("/", split(path)) + "/";
        for (String rule : rules) {
            if (keys.startsWith(String.join("/", split(rule)) + "/")) {
                return true;
            }
        }
        return false;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** Unique keys of the same length, each sorting after every earlier one. */
    synchronized String push_key() {
        last_key = Math.max(last_key + 1, System.currentTimeMillis() * 1000);
        return "-K" + last_key;
    }

    /**
     * Writes each path's value (null deletes) as one change, then tells the listeners that see it.
     * False, and nothing written, where a path is denied.
     */
    synchronized boolean write(Map<String, Object> values) {
        for (String path : values.keySet()) {
            if (under(path, denied_writes)) {
                return false;
            }
        }
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            data = put(data, split(entry.getKey()), 0, normalize(entry.getValue(), now));
        }
        for (Listener listener : new ArrayList<>(listeners)) {
            Object value = listener.query.value();
            if (!Objects.equals(value, listener.last)) {
                listener.last = value;
                post(listener.listener, listener.query, value);
            }
        }
        return true;
    }

    /** A copy of the data at path, or null where nothing is. */
    synchronized Object read(String path) {
        Object node = data;
        for (String key : split(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return copy(node);
    }

    synchronized void listen(Query query, ValueEventListener valueEventListener, boolean keep) {
        if (under(query.path, denied_reads)) {
            DatabaseError error = new DatabaseError("Permission denied");
            handler.post(() -> valueEventListener.onCancelled(error));
            return;
        }
        Object value = query.value();
        if (keep) {
            Listener listener = new Listener();
            listener.query = query;
            listener.listener = valueEventListener;
            listener.last = value;
            listeners.add(listener);
        }
        post(valueEventListener, query, value);
    }

    synchronized void remove(ValueEventListener valueEventListener) {
        listeners.removeIf(listener -> listener.listener == valueEventListener);
    }

    private void post(ValueEventListener listener, Query query, Object value) {
        DataSnapshot snapshot = new DataSnapshot(query.getKey(), value);
        handler.post(() -> listener.onDataChange(snapshot));
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> keys, int index, Object value) {
        if (index == keys.size()) {
            return value;
        }
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new TreeMap<>();
        String key = keys.get(index);
        Object child = put(map.get(key), keys, index + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    /** Stored values are String, Long, Double, Boolean or a map of them; TIMESTAMP becomes now. */
    private static Object normalize(Object value, long now) {
        if (ServerValue.TIMESTAMP.equals(value)) {
            return now;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue(), now);
                if (child != null) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        return value;
    }

    static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            map.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
        }
        return map;
    }

    private static Object from_json(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            Map<String, Object> map = new TreeMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, from_json(json.get(key)));
            }
            return map;
        }
        return normalize(value, 0);
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }
}
