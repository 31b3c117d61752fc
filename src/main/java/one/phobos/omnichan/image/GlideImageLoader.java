/*
 * Loads images for BigImageView through Glide. Full images are downloaded to files, and each file
 * download is tracked per position, so a newer load or a cancel clears the older one. The
 * constructor installs progress support on the shared Glide instance with the given OkHttp client
 * before taking a request manager, which lets the download target report start, progress and
 * finish. Thumbnails and prefetches go straight to Glide and are not tracked.
 */
package one.phobos.omnichan.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.github.piasy.biv.loader.glide.GlideLoaderException;
import com.github.piasy.biv.metadata.ImageInfoExtractor;
import com.github.piasy.biv.view.BigImageView;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;

import one.phobos.omnichan.pro.R;

public final class GlideImageLoader implements com.github.piasy.biv.loader.ImageLoader {
  private final RequestManager requestManager;
  /**
   * Maps a position to its file-download target. Entries leave only through cancelRequest, not
   * when a download completes.
   */
  private final ConcurrentHashMap<Integer, com.github.piasy.biv.loader.glide.ImageDownloadTarget> pendingRequests;

  public static GlideImageLoader create(Context context) {
    return create(context, DownloadProgress.createClient());
  }

  public static GlideImageLoader create(Context context, OkHttpClient client) {
    return new GlideImageLoader(context, client);
  }

  @Override
  public void loadImage(int position, Uri uri, com.github.piasy.biv.loader.ImageLoader.Callback cb) {
    // Forwards Glide's events to the BigImageView callback. A ready file is first reported as a
    // cache hit, with its detected image type, and then as a success.
    com.github.piasy.biv.loader.glide.ImageDownloadTarget target = new com.github.piasy.biv.loader.glide.ImageDownloadTarget(uri.toString()) {
      @Override
      public void onResourceReady(File resource, com.bumptech.glide.request.transition.Transition<? super File> transition) {
        super.onResourceReady(resource, transition);
        cb.onCacheHit(ImageInfoExtractor.getImageType(resource), resource);
        cb.onSuccess(resource);
      }

      @Override
      public void onLoadFailed(Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);
        cb.onFail(new GlideLoaderException(errorDrawable));
      }

      @Override
      public void onDownloadStart() {
        cb.onStart();
      }

      @Override
      public void onProgress(int progress) {
        cb.onProgress(progress);
      }

      @Override
      public void onDownloadFinish() {
        cb.onFinish();
      }
    };
    // Cancelling before storing keeps one request per position: loadImage(2, a) followed by
    // loadImage(2, b) clears a's target and leaves only b's in the map.
    this.cancelRequest(position);
    this.putPendingRequest(position, target);
    this.requestManager.downloadOnly().load(uri).into(target);
  }

  private void putPendingRequest(int requestId, com.github.piasy.biv.loader.glide.ImageDownloadTarget target) {
    this.pendingRequests.put(requestId, target);
  }

  private void cancelRequest(int requestId) {
    com.github.piasy.biv.loader.glide.ImageDownloadTarget pending = this.pendingRequests.remove(Integer.valueOf(requestId));
    if (pending != null) {
      this.requestManager.clear(pending);
    }

  }

  public View showThumbnail(BigImageView parent, Uri uri, int imageScaleType) {
    ImageView thumbnail = (ImageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.ui_glide_thumbnail, parent, false);
    // Codes 1, 2 and 4 each choose a scale type; 3 and any other value keep the scale type from
    // the inflated layout.
    switch (imageScaleType) {
      case 1:
        thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
        break;
      case 2:
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        break;
      case 3:
      default:
        break;
      case 4:
        thumbnail.setScaleType(ImageView.ScaleType.FIT_START);
    }

    // The thumbnail load is not stored in pendingRequests, so cancel(position) does not cancel it.
    this.requestManager.load(uri).into(thumbnail);
    return (View) thumbnail;
  }

  @Override
  public void cancel(int position) {
    this.cancelRequest(position);
  }

  @Override
  public void prefetch(Uri uri) {
    // Not stored in pendingRequests, so cancel and cancelAll leave a prefetch running.
    this.requestManager.downloadOnly().load(uri).into(new com.github.piasy.biv.loader.glide.PrefetchTarget());
  }

  @Override
  public void cancelAll() {
    // Removing entries while iterating is allowed here, because ConcurrentHashMap's key-set
    // iterator never throws ConcurrentModificationException.
    for (Integer position : this.pendingRequests.keySet()) {
      this.cancelRequest(position);
    }
  }

  private GlideImageLoader(Context context, OkHttpClient client) {
    this.pendingRequests = new ConcurrentHashMap<>();
    com.github.piasy.biv.loader.glide.GlideProgressSupport.init(Glide.get(context), client);
    this.requestManager = Glide.with(context);
  }
}
