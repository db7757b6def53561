// Stand-in for Firebase Realtime Database's Query: a location, optionally ordered by a child
// key and limited to the children whose value there sorts at or after a start value.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final String orderByChild;
    private final String startAt;

    Query(FirebaseDatabase database, List<String> path, String orderByChild, String startAt) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.startAt = startAt;
    }

    public Query orderByChild(String key) {
        // A second orderByChild call here just replaces the first key, where Firebase throws
        // IllegalArgumentException for combined orderBy calls.
        return new Query(database, path, key, startAt);
    }

    public Query startAt(String value) {
        // Calling startAt again here keeps only the newest value, where Firebase throws instead.
        return new Query(database, path, orderByChild, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addListener(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeListener(this, listener);
    }

    String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    boolean sameAs(Query other) {
        return database == other.database && path.equals(other.path)
                && Objects.equals(orderByChild, other.orderByChild) && Objects.equals(startAt, other.startAt);
    }

    /**
     * What this query sees in the tree under root: the node at its location, or for an ordered
     * query a map of the kept children in order (null when none are kept).
     */
    @SuppressWarnings("unchecked")
    Object view(Object root) {
        Object node = FirebaseDatabase.valueAt(root, path);
        if (orderByChild == null || !(node instanceof Map)) {
            return node;
        }
        List<String> orderPath = Arrays.asList(orderByChild.split("/"));
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<String, Object> child : ((Map<String, Object>) node).entrySet()) {
            Object orderValue = FirebaseDatabase.valueAt(child.getValue(), orderPath);
            if (startAt == null || compareValues(orderValue, startAt) >= 0) {
                children.add(child);
            }
        }
        children.sort((a, b) -> {
            int result = compareValues(FirebaseDatabase.valueAt(a.getValue(), orderPath),
                    FirebaseDatabase.valueAt(b.getValue(), orderPath));
            // Ties are broken by plain string order of keys, so "10" sorts before "9", where
            // Firebase puts keys that parse as 32-bit integers first, in numeric order.
            return result != 0 ? result : a.getKey().compareTo(b.getKey());
        });
        Map<String, Object> kept = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            kept.put(child.getKey(), child.getValue());
        }
        return kept.isEmpty() ? null : kept;
    }

    /**
     * Order of values: missing, then booleans (false first), numbers, strings, and maps last.
     */
    private static int compareValues(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return Integer.compare(rankA, rankB);
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Long && b instanceof Long) {
            return Long.compare((Long) a, (Long) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof Boolean) {
            return 1;
        } else if (value instanceof Number) {
            return 2;
        } else if (value instanceof String) {
            return 3;
        }
        return 4;
    }
}
