/*
 * BoardActivity variant in which no wrapper adapter sits between the post adapter and the list, so
 * both position mappings are identity; for example, post 4 is always row 4.
 */
package one.phobos.omnichan.activities;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

import one.phobos.omnichan.adapter.PostRecyclerAdapter;

import org.jetbrains.anko.AnkoLogger;

/**
 * Uses the PostRecyclerAdapter directly as the RecyclerView adapter, so adapter and list positions are
 * the same.
 */
public abstract class RecyclerActivity extends BoardActivity implements AnkoLogger {

    @Override
    public RecyclerView.Adapter<RecyclerView.ViewHolder> createAdapter(PostRecyclerAdapter adapter) {
        // A null adapter throws; otherwise the same object is returned, cast to the list's generic
        // adapter type.
        Intrinsics.checkParameterIsNotNull(adapter, "adapter");
        return (RecyclerView.Adapter)adapter;
    }

    @Override
    public int toRecyclerPosition(int position) {
        return position;
    }

    @Override
    public int toAdapterPosition(int position) {
        return position;
    }

    private HashMap viewCache5;

    /**
     * Keeps its own lazily created id map, with a null result counted as a miss and looked up
     * again.
     */
    @Override
    public View findViewCached(int id) {
        if(this.viewCache5 == null) {
            this.viewCache5 = new HashMap();
        }

        View view = (View)this.viewCache5.get(Integer.valueOf(id));
        if(view == null) {
            view = findViewById(id);
            viewCache5.put(id, view);
        }

        return view;
    }
}
