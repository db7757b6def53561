// Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-memory tree for the whole
// process, shared by every reference, with listeners called on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    /**
     * The whole tree. A node is a String, Long, Double or Boolean leaf, or a Map from child key
     * to child node (sorted by key); a missing or empty node is null. Nodes are never changed
     * once built: a write builds new maps along its path, so snapshots can keep old nodes.
     */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    /**
     * Replaces the node at path with value (already converted to plain nodes; null deletes) and
     * queues the events this causes for every listener.
     */
    synchronized void write(List<String> path, Object value) {
        Object oldRoot = root;
        root = replace(root, path, 0, value);
        for (Registration registration : registrations) {
            registration.dispatchChange(oldRoot, root);
        }
    }

    synchronized void addListener(Query query, Object listener) {
        Registration registration = new Registration(query, listener);
        registrations.add(registration);
        registration.dispatchInitial(root);
    }

    synchronized void removeListener(Query query, Object listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration registration = registrations.get(i);
            if (registration.listener == listener && registration.query.sameAs(query)) {
                registration.active = false;
                registrations.remove(i);
            }
        }
    }

    /**
     * Returns node with the node at path (from depth on) replaced by value; a map left without
     * children becomes null, so empty parents vanish.
     */
    @SuppressWarnings("unchecked")
    private static Object replace(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) {
            return value;
        }
        Map<String, Object> children = node instanceof Map
                ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<String, Object>();
        String key = path.get(depth);
        Object child = replace(children.get(key), path, depth + 1, value);
        if (child == null) {
            children.remove(key);
        } else {
            children.put(key, child);
        }
        return children.isEmpty() ? null : children;
    }

    static Object valueAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * One added listener. Its events are worked out when they happen and posted to the main
     * thread; they are dropped if the listener was removed before they run.
     */
    private static final class Registration {
        final Query query;
        final Object listener;
        volatile boolean active = true;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }

        void dispatchInitial(Object root) {
            Object view = query.view(root);
            List<Runnable> events = new ArrayList<>();
            if (listener instanceof ValueEventListener) {
                DataSnapshot snapshot = new DataSnapshot(query.getKey(), view);
                events.add(() -> ((ValueEventListener) listener).onDataChange(snapshot));
            } else {
                ChildEventListener childListener = (ChildEventListener) listener;
                String previousKey = null;
                for (Map.Entry<String, Object> child : childrenOf(view).entrySet()) {
                    DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
                    String previous = previousKey;
                    events.add(() -> childListener.onChildAdded(snapshot, previous));
                    previousKey = child.getKey();
                }
            }
            deliver(events);
        }

        void dispatchChange(Object oldRoot, Object newRoot) {
            Object oldView = query.view(oldRoot);
            Object newView = query.view(newRoot);
            if (Objects.equals(oldView, newView)) {
                return;
            }
            List<Runnable> events = new ArrayList<>();
            if (listener instanceof ValueEventListener) {
                DataSnapshot snapshot = new DataSnapshot(query.getKey(), newView);
                events.add(() -> ((ValueEventListener) listener).onDataChange(snapshot));
            } else {
                addChildEvents(childrenOf(oldView), childrenOf(newView), events);
            }
            deliver(events);
        }

        /**
         * Removals first, then additions, moves and changes in the new order, so each event's
         * previous key already sits where it belongs for the listener.
         */
        private void addChildEvents(Map<String, Object> oldChildren, Map<String, Object> newChildren,
                                    List<Runnable> events) {
            ChildEventListener childListener = (ChildEventListener) listener;
            for (Map.Entry<String, Object> child : oldChildren.entrySet()) {
                if (!newChildren.containsKey(child.getKey())) {
                    DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
                    events.add(() -> childListener.onChildRemoved(snapshot));
                }
            }
            Map<String, String> oldCommonPrevious = commonPrevious(oldChildren, newChildren);
            Map<String, String> newCommonPrevious = commonPrevious(newChildren, oldChildren);
            String previousKey = null;
            for (Map.Entry<String, Object> child : newChildren.entrySet()) {
                String key = child.getKey();
                DataSnapshot snapshot = new DataSnapshot(key, child.getValue());
                String previous = previousKey;
                if (!oldChildren.containsKey(key)) {
                    events.add(() -> childListener.onChildAdded(snapshot, previous));
                } else if (!Objects.equals(oldChildren.get(key), child.getValue())) {
                    // A changed child has moved when the child kept before it differs.
                    if (!Objects.equals(oldCommonPrevious.get(key), newCommonPrevious.get(key))) {
                        events.add(() -> childListener.onChildMoved(snapshot, previous));
                    }
                    events.add(() -> childListener.onChildChanged(snapshot, previous));
                }
                previousKey = key;
            }
        }

        /**
         * For each key of children also in others, the key before it among those keys, in the
         * order of children.
         */
        private static Map<String, String> commonPrevious(Map<String, Object> children,
                                                          Map<String, Object> others) {
            Map<String, String> result = new LinkedHashMap<>();
            String previous = null;
            for (String key : children.keySet()) {
                if (others.containsKey(key)) {
                    result.put(key, previous);
                    previous = key;
                }
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        private static Map<String, Object> childrenOf(Object view) {
            return view instanceof Map ? (Map<String, Object>) view : Collections.<String, Object>emptyMap();
        }

        private void deliver(List<Runnable> events) {
            if (events.isEmpty()) {
                return;
            }
            post(() -> {
                for (Runnable event : events) {
                    if (!active) {
                        return;
                    }
                    event.run();
                }
            });
        }
    }
}
