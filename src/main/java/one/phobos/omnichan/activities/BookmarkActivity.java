/*
 * Shows the cached bookmarks as a list that can be dragged to reorder, swiped left to delete, and
 * tapped to open a thread. onCreate copies the cache's bookmarks into one list, which is handed to
 * BookmarkAdapter and also indexed by the swipe callback. It then builds the screen through
 * BookmarkListUi and attaches the touch helper to the RecyclerView that UI created. A swipe
 * deletes from the cache at once, while a drag only sets orderChanged, and onStop then writes
 * every bookmark's list index back to the cache. The activity is registered on the default
 * EventBus only between onStart and onStop, so bookmark click events are handled only in that
 * window.
 */
package one.phobos.omnichan.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.jvm.internal.Intrinsics;

import one.phobos.omnichan.adapter.BookmarkAdapter;
import one.phobos.omnichan.api.Site;
import one.phobos.omnichan.cache.ContextCacheKt;
import one.phobos.omnichan.event.BookmarkHolder;
import one.phobos.omnichan.models.BookmarkPost;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jetbrains.anko.AnkoComponent;
import org.jetbrains.anko.AnkoContextKt;
import org.jetbrains.anko.AnkoLogger;
import org.jetbrains.anko.internals.AnkoInternals;
import org.jetbrains.anko.Logging;

public final class BookmarkActivity extends ThemedActivity implements AnkoLogger {

    private BookmarkAdapter adapter;
    /**
     * Set by a successful drag in onMove and cleared in onStop once positions are written, so
     * onStop skips the cache writes when nothing was moved.
     */
    private boolean orderChanged;
    /**
     * Id of the single "Clear All" menu item, matched again in onOptionsItemSelected.
     */
    private final int clearAllId = 1122;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menu != null)
            menu.add(Menu.NONE, clearAllId, Menu.NONE, "Clear All");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkParameterIsNotNull(item, "item");
        if (item.getItemId() == clearAllId) {
            // Clears the bookmarks, then finishes because the list on screen would be stale.
            ContextCacheKt.getCache(this).clearBookmarks();
            finish();
            return true;
        }
        // The up arrow enabled in onCreate arrives as android.R.id.home and is handled like the
        // back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public final void setOrderChanged(boolean orderChanged) {
        this.orderChanged = orderChanged;
    }

    public final BookmarkAdapter getAdapter() {
        return this.adapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The copy means removals here never change the collection the cache returned, and
        // positions in this list line up with the adapter's rows when the screen is built.
        ArrayList posts = new ArrayList(ContextCacheKt.getCache(this).getBookmarks());
        // Drag is allowed up and down and swipe only to the left; the callback reads posts and the
        // adapter field, so both must be set before any gesture arrives.
        ItemTouchHelper.Callback swipeToDismissTouchHelper = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                int sourcePosition = source != null ? source.getAdapterPosition() : 0;
                int targetPosition = target != null ? target.getAdapterPosition() : 0;
                // Dropping an item on its own position reports no move and leaves orderChanged
                // untouched.
                if(sourcePosition == targetPosition) {
                    return false;
                }

                RecyclerView.Adapter recyclerAdapter = recyclerView != null ? recyclerView.getAdapter() : null;
                // The move is applied only when the list's adapter really is a BookmarkAdapter,
                // but orderChanged is set either way.
                BookmarkAdapter bookmarkAdapter = (BookmarkAdapter)(recyclerAdapter instanceof BookmarkAdapter ? recyclerAdapter : null);
                if(bookmarkAdapter != null) {
                    bookmarkAdapter.moveItem(sourcePosition, targetPosition);
                }

                BookmarkActivity.this.setOrderChanged(true);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                Integer position = viewHolder != null ? Integer.valueOf(viewHolder.getAdapterPosition()) : null;
                Logging.verbose(BookmarkActivity.this, posts.get(position), null);
                // Removal runs in three steps on the same index: the local list, then the cache by
                // site, board and thread, then the adapter row. For example, swiping the third row
                // removes index 2 from posts before the adapter drops its row 2.
                BookmarkPost post = (BookmarkPost)posts.remove(position.intValue());
                // The bookmark stores its site as a title string, which Site.lookup.forTitle turns
                // back into a Site for the cache call.
                ContextCacheKt.getCache(BookmarkActivity.this).removeBookmarks(Site.lookup.forTitle(post.getChan()), post.getBoard(), post.getThread());
                BookmarkAdapter bookmarkAdapter = BookmarkActivity.this.getAdapter();
                if(bookmarkAdapter == null) {
                    Intrinsics.throwNpe();
                }
                bookmarkAdapter.removeItem(position);
            }
        };
        ItemTouchHelper touchHelper = new ItemTouchHelper(swipeToDismissTouchHelper);
        this.adapter = new BookmarkAdapter(posts, touchHelper);
        BookmarkAdapter currentAdapter = this.adapter;
        if(currentAdapter == null) {
            Intrinsics.throwNpe();
        }

        // The RecyclerView exists only once setContentView has run createView, which is why the
        // list is fetched and the touch helper attached afterwards.
        BookmarkListUi bookmarkListUi = new BookmarkListUi(currentAdapter);
        AnkoContextKt.setContentView((AnkoComponent)bookmarkListUi, (Activity)this);
        RecyclerView recyclerView = bookmarkListUi.getRecyclerView();
        if(recyclerView == null) {
            Intrinsics.throwNpe();
        }

        touchHelper.attachToRecyclerView(recyclerView);
        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle((CharSequence)"Bookmarked Threads");
        }

        actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setSubtitle((CharSequence)"Manage & Rearrange Bookmarks");
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister at the start of onStop, so registration never outlives the
        // visible period.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        // Each bookmark gets its index in adapter order as its stored position; for example,
        // dragging C to the top of A, B, C leaves C, A, B and writes C=0, A=1, B=2.
        if(this.orderChanged) {
            BookmarkAdapter currentAdapter = this.adapter;
            ArrayList bookmarkAdapterList = currentAdapter != null ? currentAdapter.getBookmarks() : null;
            if(bookmarkAdapterList != null) {
                int index = 0;

                for(Iterator iterator = bookmarkAdapterList.iterator(); iterator.hasNext(); ++index) {
                    BookmarkPost bookmarkPost = (BookmarkPost)iterator.next();
                    ContextCacheKt.getCache(this).updateBookmarkPosition(bookmarkPost, index);
                }
            }

            this.orderChanged = false;
        }

        super.onStop();
    }

    @Subscribe
    public final void onBookmarkClickEvent(BookmarkHolder event) {
        Intrinsics.checkParameterIsNotNull(event, "event");
        // Opens ThreadActivity with the tapped bookmark's board, thread and chan as extras, then
        // finishes so this list is not left under the thread on the back stack.
        AnkoInternals.internalStartActivity(this, ThreadActivity.class, new Pair[]{TuplesKt.to("board", event.getBookmark().getBoard()), TuplesKt.to("thread", event.getBookmark().getThread()), TuplesKt.to("chan", event.getBookmark().getChan())});
        this.finish();
    }

    private HashMap viewCache2;

    /**
     * Looks each id up once and memoizes it in a map created on first use; a null result counts as
     * a miss, so a missing view is searched for again on every call.
     */
    @Override
    public View findViewCached(int id) {
        if(this.viewCache2 == null) {
            this.viewCache2 = new HashMap();
        }

        View view = (View)this.viewCache2.get(Integer.valueOf(id));
        if(view == null) {
            view = findViewById(id);
            viewCache2.put(id, view);
        }

        return view;
    }

}
