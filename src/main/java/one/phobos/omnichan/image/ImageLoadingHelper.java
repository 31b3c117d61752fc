/*
 * Shows a progress bar while Glide loads a full image behind a thumbnail, then hides the bar and
 * shows the image once the load succeeds or fails. Byte counts from DownloadProgress, keyed by the
 * image url, turn the spinner into a percentage bar.
 */
package one.phobos.omnichan.image;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;

public final class ImageLoadingHelper {
  private final ImageView imageView;
  private final ProgressBar progressBar;

  public ImageLoadingHelper(ImageView imageView, ProgressBar progressBar) {
    this.imageView = imageView;
    this.progressBar = progressBar;
  }

  public static final void showImage(ImageLoadingHelper helper) {
    helper.showImageView();
  }

  public final void loadImage(GlideRequestBuilder<Drawable> thumb, final String url, com.bumptech.glide.request.RequestOptions thumbOptions) {
    // Does nothing when url or thumbOptions is null; the progress bar is not shown in that case.
    if (url != null && thumbOptions != null) {
      this.showLoading();
      // The listener is keyed by url and is removed in both the success and failure callbacks; a
      // cancelled request reaches neither, and its owner removes the listener then.
      DownloadProgress.addListener(url, (DownloadProgress.Listener) (new DownloadProgress.Listener() {
        @Override
        public void update(long bytesRead, long totalBytes) {
          if (ImageLoadingHelper.getProgressBar(ImageLoadingHelper.this) != null) {
            ImageLoadingHelper.getProgressBar(ImageLoadingHelper.this).setIndeterminate(false);
            // Multiplying in long before dividing keeps the percentage exact: 512 of 2048 bytes
            // gives 100 * 512 / 2048 = 25.
            ImageLoadingHelper.getProgressBar(ImageLoadingHelper.this).setProgress((int) (100L * bytesRead / totalBytes));
          }

        }

        @Override
        public float getGranularityPercentage() {
          return 1.0F;
        }
      }));
      // thumb is shown until the full image arrives; the request manager comes from the image
      // view's context.
      Glide.with(this.imageView.getContext()).asDrawable().thumbnail((com.bumptech.glide.RequestBuilder) thumb).load(url)
              .listener((com.bumptech.glide.request.RequestListener) (new com.bumptech.glide.request.RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
          DownloadProgress.removeListener(url);
          ImageLoadingHelper.showImage(ImageLoadingHelper.this);
          // Returning false lets Glide go on with its own handling, so the target still receives
          // the image or the error placeholder.
          return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target,
                com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
          DownloadProgress.removeListener(url);
          ImageLoadingHelper.showImage(ImageLoadingHelper.this);
          return false;
        }
      })).into(this.imageView);

    }
  }

  private final void showLoading() {
    if (this.progressBar != null) {
      this.progressBar.setVisibility(View.VISIBLE);
      // Stays indeterminate until the first byte-count update switches it to a percentage.
      this.progressBar.setIndeterminate(true);
    }

  }

  /**
   * Nothing changes unless both views are non-null.
   */
  private final void showImageView() {
    if (this.progressBar != null && this.imageView != null) {
      this.progressBar.setVisibility(View.GONE);
      this.imageView.setVisibility(View.VISIBLE);
    }

  }

  /**
   * Static accessor used by the progress listener; the returned progress bar may be null.
   */
  public static final ProgressBar getProgressBar(ImageLoadingHelper helper) {
    return helper.progressBar;
  }
}
