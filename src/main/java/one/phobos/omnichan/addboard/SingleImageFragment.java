/*
 * Shows one photo using the gallery_image layout. BigImageView loads the thumbnail and then the
 * full photo into the layout's own SubsamplingScaleImageView. onCreate takes both URLs from the
 * arguments set by the companion factory and reads the close-on-tap preference. onCreateView
 * starts the load and wires a tap detector and the zoom-limit listener onto the scale view. It
 * then detaches that view from the layout, so that BigImageView's factory can hand the same view
 * back. Once the main image is shown, the zoom-limit listener is installed again.
 */
package one.phobos.omnichan.addboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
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
import android.widget.FrameLayout.LayoutParams;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.github.piasy.biv.view.BigImageView;
import com.github.piasy.biv.view.ImageShownCallback;
import com.github.piasy.biv.view.ImageViewFactory;

import java.util.HashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import one.phobos.omnichan.models.PhotoInfo;
import one.phobos.omnichan.pro.R;
import one.phobos.omnichan.views.ProgressIndicator;

import org.jetbrains.anko.AnkoLogger;
import org.jetbrains.anko.Logging;

public final class SingleImageFragment extends Fragment implements AnkoLogger {
    public static final Companion Companion = new Companion();
    /**
     * Full-width, bottom-aligned frame params, built once in the static block and shared by all
     * instances.
     */
    private static final LayoutParams layoutParams;
    private HashMap _$_findViewCache;
    /**
     * True until onCreate reads close_on_tap, which itself defaults to true.
     */
    private boolean closeOnTap = true;
    private String photoUrl;
    private String thumbnailUrl;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Stores the photo and thumbnail URLs under photo and thumbnail, the keys onCreate reads
         * back; unlike ImageFragment, onCreate here reads no size value.
         */
        public final SingleImageFragment newInstance(PhotoInfo photoInfo) {
            Intrinsics.checkParameterIsNotNull(photoInfo, "photoInfo");
            SingleImageFragment singleImageFragment = new SingleImageFragment();
            Bundle bundle = new Bundle();
            bundle.putString("photo", photoInfo.getPhotoUrl());
            bundle.putString("thumbnail", photoInfo.getThumbnailUrl());
            singleImageFragment.setArguments(bundle);
            return singleImageFragment;
        }
    }

    public static SingleImageFragment newInstance(PhotoInfo photoInfo) {
        return Companion.newInstance(photoInfo);
    }

    @Override
    public String getLoggerTag() {
        return AnkoLogger.DefaultImpls.getLoggerTag(this);
    }

    static {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        layoutParams = params;
    }

    public final boolean getCloseOnTap() {
        return this.closeOnTap;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        // str starts as null, so the thumbnail URL stays null when there are no arguments.
        String str = null;
        this.photoUrl = arguments != null ? arguments.getString("photo") : null;
        arguments = getArguments();
        if (arguments != null) {
            str = arguments.getString("thumbnail");
        }
        this.thumbnailUrl = str;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Intrinsics.checkExpressionValueIsNotNull(defaultSharedPreferences, "PreferenceManager.getDef…aredPreferences(activity)");
        this.closeOnTap = defaultSharedPreferences.getBoolean("close_on_tap", true);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkParameterIsNotNull(layoutInflater, "inflater");
        // Inflated without attaching to the container; the framework adds the returned view
        // itself.
        View inflate = layoutInflater.inflate(R.layout.gallery_image, viewGroup, false);
        ((BigImageView) inflate.findViewById(one.phobos.omnichan.R.id.mBigImage)).showImage(Uri.parse(this.thumbnailUrl), Uri.parse(this.photoUrl));
        // Only the confirmed single tap is overridden; SimpleOnGestureListener's other callbacks
        // return false, so GestureTouchListener lets pans and pinches through to the scale view.
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                Logging.verbose(SingleImageFragment.this, "Single tap", null);
                // Closing depends on the preference at the moment of the tap, and is skipped when
                // the fragment has no activity.
                if (getCloseOnTap()) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
                // The tap counts as consumed even when the preference keeps the activity open.
                return true;
            }
        });
        ((SubsamplingScaleImageView) inflate.findViewById(one.phobos.omnichan.R.id.mSSIV)).setOnTouchListener(new GestureTouchListener(gestureDetector));
        ((SubsamplingScaleImageView) inflate.findViewById(one.phobos.omnichan.R.id.mSSIV)).setOnImageEventListener(new ImageLoadListener(inflate));
        ((BigImageView) inflate.findViewById(one.phobos.omnichan.R.id.mBigImage)).setProgressIndicator(new ProgressIndicator());
        // BigImageView 1.8.1 makes its own image view once the photo has loaded: it is given the
        // layout's mSSIV, which carries the tap listener above, and the zoom limits are attached
        // again after BigImageView has set its own image listener on it.
        final SubsamplingScaleImageView ssiv = (SubsamplingScaleImageView) inflate.findViewById(one.phobos.omnichan.R.id.mSSIV);
        ((ViewGroup) inflate).removeView(ssiv);
        ((BigImageView) inflate.findViewById(one.phobos.omnichan.R.id.mBigImage)).setImageViewFactory(new ImageViewFactory() {
            // Returns that one detached view on every call and ignores the context it is given.
            @Override
            protected SubsamplingScaleImageView createStillImageView(Context context) {
                return ssiv;
            }
        });
        ((BigImageView) inflate.findViewById(one.phobos.omnichan.R.id.mBigImage)).setImageShownCallback(new ImageShownCallback() {
            // The thumbnail stage needs no handling; only the main image re-attaches the zoom
            // limits.
            @Override
            public void onThumbnailShown() {
            }

            @Override
            public void onMainImageShown() {
                // The new listener looks up mSSIV under the inflated root each time an image
                // finishes loading.
                ssiv.setOnImageEventListener(new ImageLoadListener(inflate));
            }
        });
        // The returned root no longer holds the scale view as a direct child.
        return inflate;
    }

    /**
     * Clears the view lookup map if one exists; onDestroyView calls it after the superclass
     * teardown.
     */
    public void clearCache() {
        if (this._$_findViewCache != null) {
            this._$_findViewCache.clear();
        }
    }

    @Override
    public void onDestroyView() {
        // Unlike ImageFragment, no download-progress listener is removed before the teardown.
        super.onDestroyView();
        clearCache();
    }
}
