/*
 * Once the image has loaded, sets the zoom range of the SubsamplingScaleImageView with id mSSIV,
 * which is found under the root view passed in. The range comes from the view's size and the
 * decoded image's size. SingleImageFragment attaches it both before and after BigImageView shows
 * the main image.
 */
package one.phobos.omnichan.addboard;

import android.view.View;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import kotlin.jvm.internal.Intrinsics;

import one.phobos.omnichan.R;

public final class ImageLoadListener extends SubsamplingScaleImageView.DefaultOnImageEventListener {
    /**
     * Root of the inflated layout; mSSIV is looked up under it again on every access rather than
     * kept.
     */
    final View $mv;

    ImageLoadListener(View view) {
        this.$mv = view;
    }

    @Override
    public void onImageLoaded() {
        // The default listener's handling runs before the limits are set.
        super.onImageLoaded();
        // Smallest scale fits the whole image in the view; zoom reaches at least twice that
        float viewWidth = (float) ((SubsamplingScaleImageView) this.$mv.findViewById(R.id.mSSIV)).getWidth();
        int sWidth = ((SubsamplingScaleImageView) this.$mv.findViewById(R.id.mSSIV)).getSWidth();
        float viewHeight = (float) ((SubsamplingScaleImageView) this.$mv.findViewById(R.id.mSSIV)).getHeight();
        SubsamplingScaleImageView subsamplingScaleImageView = (SubsamplingScaleImageView) this.$mv.findViewById(R.id.mSSIV);
        Intrinsics.checkExpressionValueIsNotNull(subsamplingScaleImageView, "view.mSSIV");
        // Example: a 1080x1920 view showing a 2160x2160 image gives min(0.5, 0.889) = 0.5, so the
        // maximum and double-tap zoom become 1.0 only if the maximum was below 1.0; a higher
        // maximum is left alone.
        float min = Math.min(viewWidth / ((float) sWidth), viewHeight / ((float) subsamplingScaleImageView.getSHeight()));
        subsamplingScaleImageView = (SubsamplingScaleImageView) this.$mv.findViewById(R.id.mSSIV);
        Intrinsics.checkExpressionValueIsNotNull(subsamplingScaleImageView, "view.mSSIV");
        subsamplingScaleImageView.setMinScale(min);
        // viewWidth is reused here to hold twice the minimum scale, not a width.
        viewWidth = 2.0f * min;
        subsamplingScaleImageView = (SubsamplingScaleImageView) this.$mv.findViewById(R.id.mSSIV);
        Intrinsics.checkExpressionValueIsNotNull(subsamplingScaleImageView, "view.mSSIV");
        if (viewWidth > subsamplingScaleImageView.getMaxScale()) {
            subsamplingScaleImageView = (SubsamplingScaleImageView) this.$mv.findViewById(R.id.mSSIV);
            Intrinsics.checkExpressionValueIsNotNull(subsamplingScaleImageView, "view.mSSIV");
            subsamplingScaleImageView.setMaxScale(viewWidth);
            ((SubsamplingScaleImageView) this.$mv.findViewById(R.id.mSSIV)).setDoubleTapZoomScale(viewWidth);
        }
        ((SubsamplingScaleImageView) this.$mv.findViewById(R.id.mSSIV)).setMinimumScaleType(3);
    }
}
