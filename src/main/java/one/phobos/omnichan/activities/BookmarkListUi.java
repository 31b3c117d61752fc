/*
 * Builds the bookmark screen in code with Anko: a frame that fills its parent and holds a
 * full-size RecyclerView with a linear layout manager, vertical dividers and the given adapter.
 * createView keeps a reference to the list it builds, and getRecyclerView returns null until
 * createView has run, so callers must read it only after setContentView.
 */
package one.phobos.omnichan.activities;

import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.FrameLayout;

import kotlin.jvm.internal.Intrinsics;

import one.phobos.omnichan.adapter.BookmarkAdapter;

import org.jetbrains.anko.AnkoComponent;
import org.jetbrains.anko.AnkoContext;
import org.jetbrains.anko._FrameLayout;
import org.jetbrains.anko.$$Anko$Factories$Sdk25ViewGroup;
import org.jetbrains.anko.internals.AnkoInternals;
import org.jetbrains.anko.CustomLayoutPropertiesKt;

public final class BookmarkListUi implements AnkoComponent {

    /**
     * Set on the list in createView; the constructor throws if it is null.
     */
    private final BookmarkAdapter listAdapter;

    public BookmarkListUi(BookmarkAdapter listAdapter) {
        Intrinsics.checkParameterIsNotNull(listAdapter, "listAdapter");
        this.listAdapter = listAdapter;
    }

    /**
     * Stays null until createView has run, then holds the list that was added to the frame.
     */
    private RecyclerView recyclerView;

    public final RecyclerView getRecyclerView() {
        return this.recyclerView;
    }

    // A full-size frame holding the bookmark list
    @Override
    public View createView(AnkoContext ui) {
        Intrinsics.checkParameterIsNotNull(ui, "ui");
        ViewManager manager = (ViewManager)ui;
        // The frame is created from the manager's context but added to the manager only at the
        // end, after its child list has been configured.
        View frame = (View)$$Anko$Factories$Sdk25ViewGroup.INSTANCE.getFRAME_LAYOUT().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(manager), 0));
        _FrameLayout frameLayout = (_FrameLayout)frame;

        {
            int frameWidth = CustomLayoutPropertiesKt.getMatchParent();
            int frameHeight = CustomLayoutPropertiesKt.getMatchParent();
            ((View)frameLayout).setLayoutParams((ViewGroup.LayoutParams)(new FrameLayout.LayoutParams(frameWidth, frameHeight)));
        }

        ViewManager frameManager = (ViewManager)frameLayout;
        View list = (View)org.jetbrains.anko.recyclerview.v7.$$Anko$Factories$RecyclerviewV7ViewGroup.INSTANCE.getRECYCLER_VIEW().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(frameManager), 0));
        org.jetbrains.anko.recyclerview.v7._RecyclerView listView = (org.jetbrains.anko.recyclerview.v7._RecyclerView)list;
        // The layout manager's default vertical orientation matches the VERTICAL divider added
        // below.
        listView.setLayoutManager((RecyclerView.LayoutManager)(new LinearLayoutManager(ui.getCtx())));

        {
            int listWidth = CustomLayoutPropertiesKt.getMatchParent();
            int listHeight = CustomLayoutPropertiesKt.getMatchParent();
            ((View)listView).setLayoutParams((ViewGroup.LayoutParams)(new RecyclerView.LayoutParams(listWidth, listHeight)));
        }

        listView.setAdapter((RecyclerView.Adapter)this.listAdapter);
        listView.addItemDecoration(new DividerItemDecoration(ui.getCtx(), DividerItemDecoration.VERTICAL));
        // The list is added to the frame before the frame is added to the root, and ui.getView
        // then returns that root.
        AnkoInternals.INSTANCE.addView(frameManager, list);
        // Kept so BookmarkActivity can attach its ItemTouchHelper to this exact list.
        this.recyclerView = (RecyclerView)list;

        AnkoInternals.INSTANCE.addView(manager, frame);
        return ui.getView();
    }
}
