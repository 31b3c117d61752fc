/*
 * Shows one photo full-screen in a zoomable PhotoView. The thumbnail request and the full photo
 * URL go to ImageLoadingHelper, which is also given a horizontal progress bar. The companion
 * factory stores the photo and thumbnail URLs in the fragment arguments. onCreate reads them back
 * along with the close-on-tap preference. onCreateView builds a FrameLayout that stacks the image,
 * the progress bar and a white text view. A single tap may close the host activity, a double tap
 * toggles zoom, and flings go to a listener that never consumes them.
 */
package one.phobos.omnichan.addboard;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.HashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import one.phobos.omnichan.image.DownloadProgress;
import one.phobos.omnichan.image.GlideHelper;
import one.phobos.omnichan.image.GlideRequestBuilder;
import one.phobos.omnichan.image.ImageLoadingHelper;
import one.phobos.omnichan.models.PhotoInfo;

import org.jetbrains.anko.AnkoLogger;
import org.jetbrains.anko.Sdk25PropertiesKt;

public final class ImageFragment extends Fragment implements AnkoLogger {
    public static final Companion Companion = new Companion();
    /**
     * Full-width, wrap-height frame params that differ only in gravity, built once in the static
     * block and shared by every instance; the views below use only the top and bottom ones.
     */
    private static final LayoutParams bottomParams;
    private static final LayoutParams centerParams;
    private static final LayoutParams topParams;
    private HashMap _$_findViewCache;
    /**
     * Starts as true and is overwritten in onCreate from the close_on_tap preference, which also
     * defaults to true when unset.
     */
    private boolean closeOnTap = true;
    private String photoUrl;
    /**
     * Bundle.getInt returns 0 for a missing key, so this is null only when the fragment has no
     * arguments at all.
     */
    private Integer size;
    private String thumbnailUrl;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Puts the photo and thumbnail URLs under the keys photo and thumbnail, which onCreate
         * reads back; arguments are kept by the framework when it recreates the fragment.
         */
        public final ImageFragment newInstance(PhotoInfo photoInfo) {
            Intrinsics.checkParameterIsNotNull(photoInfo, "photoInfo");
            ImageFragment imageFragment = new ImageFragment();
            Bundle bundle = new Bundle();
            bundle.putString("photo", photoInfo.getPhotoUrl());
            bundle.putString("thumbnail", photoInfo.getThumbnailUrl());
            imageFragment.setArguments(bundle);
            return imageFragment;
        }
    }

    /**
     * Static entry point that delegates to the companion factory, for callers that do not go
     * through Companion.
     */
    public static ImageFragment newInstance(PhotoInfo photoInfo) {
        return Companion.newInstance(photoInfo);
    }

    static {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        centerParams = layoutParams;
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;
        bottomParams = layoutParams;
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP;
        topParams = layoutParams;
    }

    @Override
    public String getLoggerTag() {
        return AnkoLogger.DefaultImpls.getLoggerTag(this);
    }

    public final boolean getCloseOnTap() {
        return this.closeOnTap;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Each read falls back to null when the fragment was created without arguments.
        Bundle arguments = getArguments();
        this.photoUrl = arguments != null ? arguments.getString("photo") : null;
        arguments = getArguments();
        this.thumbnailUrl = arguments != null ? arguments.getString("thumbnail") : null;
        arguments = getArguments();
        this.size = arguments != null ? Integer.valueOf(arguments.getInt("size")) : null;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Intrinsics.checkExpressionValueIsNotNull(defaultSharedPreferences, "PreferenceManager.getDef…aredPreferences(activity)");
        this.closeOnTap = defaultSharedPreferences.getBoolean("close_on_tap", true);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkParameterIsNotNull(layoutInflater, "inflater");
        // Every view built here takes its context from the container passed in.
        final PhotoView imageView = new PhotoView(viewGroup != null ? viewGroup.getContext() : null);
        // The listener's onFling always returns false, so it never reports a fling as consumed.
        imageView.setOnSingleFlingListener(new NoFlingListener());
        // These three callbacks become the view's tap handling: a confirmed single tap, a double
        // tap and the events inside a double tap.
        imageView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onDoubleTapEvent(MotionEvent motionEvent) {
                Intrinsics.checkParameterIsNotNull(motionEvent, "p0");
                // Returning false leaves the intermediate double-tap events unhandled; the zoom
                // itself happens in onDoubleTap.
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                // The preference is read at tap time. The null check covers a tap that arrives
                // when getActivity() returns null because the fragment is no longer attached.
                if (getCloseOnTap()) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
                // The tap is reported as consumed whether or not the activity was closed.
                return true;
            }

            // Toggles between maximum and minimum zoom around the tapped point
            @Override
            public boolean onDoubleTap(MotionEvent motionEvent) {
                Intrinsics.checkParameterIsNotNull(motionEvent, "p0");
                // An ArrayIndexOutOfBoundsException from the scale calls is swallowed, and the
                // double tap is still reported as consumed.
                try {
                    float scale = imageView.getScale();
                    float x = motionEvent.getX();
                    float y = motionEvent.getY();
                    // Example: with minimum 1 and maximum 3, a double tap at scale 1 or 2 zooms to
                    // 3 about the tap point, and a double tap at 3 returns to 1.
                    if (scale < imageView.getMaximumScale()) {
                        imageView.setScale(imageView.getMaximumScale(), x, y, true);
                    } else {
                        imageView.setScale(imageView.getMinimumScale(), x, y, true);
                    }
                } catch (ArrayIndexOutOfBoundsException unused) {
                }
                return true;
            }
        });
        // Only the request for the thumbnail is built here; the full photo goes to the helper as a
        // plain URL, together with the fit-centre options.
        GlideRequestBuilder<Drawable> thumb = GlideHelper.getGlideRequests(this).load(this.thumbnailUrl);
        FrameLayout frameLayout = new FrameLayout(viewGroup != null ? viewGroup.getContext() : null);
        ProgressBar progressBar = new ProgressBar(viewGroup != null ? viewGroup.getContext() : null, null, android.R.attr.progressBarStyleHorizontal);
        // Pinned to the top edge by topParams, while the text view sits at the bottom through
        // bottomParams.
        progressBar.setLayoutParams(topParams);
        // The progress bar starts visible.
        progressBar.setVisibility(View.VISIBLE);
        TextView textView = new TextView(viewGroup != null ? viewGroup.getContext() : null);
        Sdk25PropertiesKt.setTextColor(textView, Color.WHITE);
        textView.setLayoutParams(bottomParams);
        RequestOptions options = RequestOptions.fitCenterTransform();
        // The helper receives the progress bar along with the image view it loads into.
        ImageLoadingHelper imageLoadingHelper = new ImageLoadingHelper(imageView, progressBar);
        // Throws if the request builder came back null, before any load starts.
        Intrinsics.checkExpressionValueIsNotNull(thumb, "thumb");
        imageLoadingHelper.loadImage(thumb, this.photoUrl, options);
        // Add order is drawing order in the FrameLayout: the image at the back, with the progress
        // bar and text drawn over it.
        frameLayout.addView(imageView);
        frameLayout.addView(progressBar);
        frameLayout.addView(textView);
        return frameLayout;
    }

    /**
     * Empties the view lookup map only if one was ever created; onDestroyView calls it last.
     */
    public void clearCache() {
        if (this._$_findViewCache != null) {
            this._$_findViewCache.clear();
        }
    }

    @Override
    public void onDestroyView() {
        // A load cancelled with the view never reaches ImageLoadingHelper's callbacks, so its
        // progress listener, which holds the views, is removed here.
        if (this.photoUrl != null) {
            DownloadProgress.removeListener(this.photoUrl);
        }
        super.onDestroyView();
        clearCache();
    }
}
