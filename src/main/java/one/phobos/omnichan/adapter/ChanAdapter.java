/*
 * Spinner adapter over Site values. getView shows the selected site with its title, URL subtitle
 * and icon, and getDropDownView shows each option as a checkable title with its icon. Both go
 * through inflateItem, which reuses convertView when one is given and pairs the view with the Site
 * at that position. The one-argument constructor lists every Site through the default-argument
 * constructor.
 */
package one.phobos.omnichan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import kotlin.Pair;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import one.phobos.omnichan.api.Site;
import one.phobos.omnichan.pro.R;

public final class ChanAdapter extends ArrayAdapter<Site> {

    /**
     * inflateItem reads sites from this list by position; the same list is also passed to
     * ArrayAdapter, which supplies the item count.
     */
    private List<? extends Site> items;

    public ChanAdapter(Context ctx, List<? extends Site> items) {
        // Resource 0 is passed because getView and getDropDownView inflate their own layouts.
        super(ctx, 0, (List<Site>) items);
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        Intrinsics.checkParameterIsNotNull(items, "items");
        this.items = items;
    }

    // Default-argument constructor: when bit 2 of the mask is set, all sites are listed
    public ChanAdapter(Context context, List list, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? kotlin.collections.ArraysKt.toList(Site.values()) : list);
    }

    /**
     * Mask 2 has the bit set, so the null list is replaced by all Site values and never used.
     */
    public ChanAdapter(Context context) {
        this(context, null, 2, null);
    }

    public final Pair<View, Site> inflateItem(int position, View convertView, ViewGroup parent, int resource) {
        View view;
        if (convertView == null) {
            // A new row is inflated with attachToRoot false, so the parent's layout params apply
            // but the spinner itself adds the view.
            view = LayoutInflater.from(parent != null ? parent.getContext() : null).inflate(resource, parent, false);
        } else {
            view = convertView;
        }
        // The position must lie inside items, or this lookup throws.
        Site site = this.items.get(position);
        return new Pair<>(view, site);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows show a checkable title and icon but no URL, unlike the collapsed view.
        Pair<View, Site> itemPair = inflateItem(position, convertView, parent, R.layout.spinner_dropdown_item);
        View view = itemPair.component1();
        Site site = itemPair.component2();
        CheckedTextView title = (CheckedTextView) view.findViewById(one.phobos.omnichan.R.id.dd_title);
        Intrinsics.checkExpressionValueIsNotNull(title, "view.dd_title");
        title.setText(site.getTitle());
        ((ImageView) view.findViewById(one.phobos.omnichan.R.id.dd_favicon)).setImageResource(site.getIconRes());
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The collapsed spinner shows the chosen site's URL under its title.
        Pair<View, Site> itemPair = inflateItem(position, convertView, parent, R.layout.spinner_view_item);
        View view = itemPair.component1();
        Site site = itemPair.component2();
        TextView title = (TextView) view.findViewById(one.phobos.omnichan.R.id.vi_title);
        Intrinsics.checkExpressionValueIsNotNull(title, "view.vi_title");
        title.setText(site.getTitle());
        TextView subtitle = (TextView) view.findViewById(one.phobos.omnichan.R.id.vi_subtitle);
        Intrinsics.checkExpressionValueIsNotNull(subtitle, "view.vi_subtitle");
        subtitle.setText(site.getUrl());
        ((ImageView) view.findViewById(one.phobos.omnichan.R.id.vi_favicon)).setImageResource(site.getIconRes());

        return view;
    }
}
