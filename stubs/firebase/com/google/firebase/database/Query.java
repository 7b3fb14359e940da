/*
 * Stand-in for the Firebase Realtime Database SDK's Query (see FirebaseDatabase): the children of a
 * node whose given child equals a value, and listeners on them.
 */
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {

    final FirebaseDatabase database;
    final String path;
    private final String order_key;
    private final Object equal_value;

    Query(FirebaseDatabase database, String path, String order_key, Object equal_value) {
        this.database = database;
        this.path = path;
        this.order_key = order_key;
        this.equal_value = equal_value;
    }

    public Query orderByChild(String key) {
        return new Query(database, path, key, null);
    }

    public Query equalTo(String value) {
        return new Query(database, path, order_key, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.remove(listener);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, false);
    }

    public String getKey() {
        List<String> keys = FirebaseDatabase.split(path);
        return keys.isEmpty() ? null : keys.get(keys.size() - 1);
    }

    /** The data that this query sees now: the node itself, or only the children that match. */
    Object value() {
        Object node = database.read(path);
        if (order_key == null) {
            return node;
        }
        if (!(node instanceof Map)) {
            return null;
        }
        Map<String, Object> matches = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            Object child = entry.getValue() instanceof Map ? ((Map<?, ?>) entry.getValue()).get(order_key) : null;
            if (equal_value == null || Objects.equals(child, equal_value)) {
                matches.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        return matches.isEmpty() ? null : matches;
    }
}
