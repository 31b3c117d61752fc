/*
 * Gallery activity that fills in the parent's hooks: the list view comes from the layout's
 * galleryRV, and no extra view setup is needed.
 */
package one.phobos.omnichan.activities;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.HashMap;

public final class DownloadGalleryActivity extends BaseDownloadGalleryActivity {
    private HashMap viewCache8;

    /**
     * Uses its own lazily created id map, separate from the parent's, with null results treated as
     * misses and looked up again.
     */
    @Override
    public View findViewCached(int id) {
        if(this.viewCache8 == null) {
            this.viewCache8 = new HashMap();
        }

        View view = (View)this.viewCache8.get(Integer.valueOf(id));
        if(view == null) {
            view = findViewById(id);
            viewCache8.put(id, view);
        }

        return view;
    }

    @Override
    public void initViews() {

    }

    @Override
    public RecyclerView createRecyclerView() {
        return (RecyclerView)this.findViewCached(one.phobos.omnichan.R.id.galleryRV);
    }
}
