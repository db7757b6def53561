// Stand-in for FirebaseUI's FirebaseRecyclerAdapter: while listening, keeps one model per child
// of the query, in the query's order, and tells the RecyclerView about each row that is
// inserted, changed, moved or removed.
package com.firebase.ui.database;

import android.support.v7.widget.RecyclerView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;

import java.util.ArrayList;
import java.util.List;

public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {
    private final Query query;
    private final Class<T> modelClass;
    private final List<String> keys = new ArrayList<>();
    private final List<T> models = new ArrayList<>();
    private boolean listening;

    private final ChildEventListener childListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
            int index = indexAfter(previousChildName);
            keys.add(index, snapshot.getKey());
            models.add(index, snapshot.getValue(modelClass));
            notifyItemInserted(index);
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            int index = keys.indexOf(snapshot.getKey());
            models.set(index, snapshot.getValue(modelClass));
            notifyItemChanged(index);
        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
            int index = keys.indexOf(snapshot.getKey());
            keys.remove(index);
            models.remove(index);
            notifyItemRemoved(index);
        }

        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            int from = keys.indexOf(snapshot.getKey());
            String key = keys.remove(from);
            T model = models.remove(from);
            int to = indexAfter(previousChildName);
            keys.add(to, key);
            models.add(to, model);
            notifyItemMoved(from, to);
        }

        // A cancelled query is ignored in this stub, while FirebaseUI's adapter passes the
        // DatabaseError to its onError method.
        @Override
        public void onCancelled(DatabaseError error) {
        }
    };

    public FirebaseRecyclerAdapter(FirebaseRecyclerOptions<T> options) {
        this.query = options.query;
        this.modelClass = options.modelClass;
    }

    public void startListening() {
        if (!listening) {
            listening = true;
            query.addChildEventListener(childListener);
        }
    }

    /**
     * Stops following the query and empties the list.
     */
    public void stopListening() {
        if (listening) {
            listening = false;
            query.removeEventListener(childListener);
            keys.clear();
            models.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    public T getItem(int position) {
        return models.get(position);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindViewHolder(holder, position, getItem(position));
    }

    protected abstract void onBindViewHolder(VH holder, int position, T model);

    private int indexAfter(String previousChildName) {
        return previousChildName == null ? 0 : keys.indexOf(previousChildName) + 1;
    }
}
