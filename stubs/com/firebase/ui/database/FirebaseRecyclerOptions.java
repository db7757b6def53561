// Stand-in for FirebaseUI's FirebaseRecyclerOptions: the query a FirebaseRecyclerAdapter
// follows and the class each child is read as.
package com.firebase.ui.database;

import com.google.firebase.database.Query;

public class FirebaseRecyclerOptions<T> {
    /**
     * Holds the bare query and class, unlike FirebaseUI, whose options hold an observable snapshot
     * array instead.
     */
    final Query query;
    final Class<T> modelClass;

    private FirebaseRecyclerOptions(Query query, Class<T> modelClass) {
        this.query = query;
        this.modelClass = modelClass;
    }

    public static class Builder<T> {
        private Query query;
        private Class<T> modelClass;

        public Builder<T> setQuery(Query query, Class<T> modelClass) {
            this.query = query;
            this.modelClass = modelClass;
            return this;
        }

        public FirebaseRecyclerOptions<T> build() {
            if (query == null) {
                throw new IllegalStateException("setQuery must be called before build");
            }
            return new FirebaseRecyclerOptions<>(query, modelClass);
        }
    }
}
