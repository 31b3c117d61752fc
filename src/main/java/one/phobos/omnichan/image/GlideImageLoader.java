package one.phobos.omnichan.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.e_2;
import com.bumptech.glide.k;
import com.github.piasy.biv.loader.glide.GlideLoaderException;
import com.github.piasy.biv.view.BigImageView;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.w;

import one.phobos.omnichan.pro.R;

/**
 * BigImageView loader backed by Glide. It keeps at most one pending file request per position.
 */
public final class GlideImageLoader implements com.github.piasy.biv.loader.a_2 {
  private final k requestManager;
  private final ConcurrentHashMap<Integer, com.github.piasy.biv.loader.glide.b> pendingRequests;

  public static GlideImageLoader create(Context context) {
    return create(context, (w) null);
  }

  public static GlideImageLoader create(Context context, w client) {
    return new GlideImageLoader(context, client);
  }

  @Override
  public void a(int position, Uri uri, com.github.piasy.biv.loader.a_2.a_3 cb) {
    com.github.piasy.biv.loader.glide.b target = new com.github.piasy.biv.loader.glide.b(uri.toString()) {
      @Override
      public void a(File resource, com.bumptech.glide.f.b.b<? super File> transition) {
        super.a(resource, transition);
        cb.a(resource);
        cb.b(resource);
      }

      @Override
      public void c(Drawable errorDrawable) {
        super.c(errorDrawable);
        cb.a(new GlideLoaderException(errorDrawable));
      }

      @Override
      public void f_() {
        cb.a();
      }

      @Override
      public void a(int progress) {
        cb.a(progress);
      }

      @Override
      public void b() {
        cb.b();
      }
    };
    // The older request for this position is cancelled first, so its late result cannot reach cb
    // once the position is reused.
    this.cancelRequest(position);
    this.putPendingRequest(position, target);
    this.requestManager.h().a(uri).a(target);
  }

  private void putPendingRequest(int requestId, com.github.piasy.biv.loader.glide.b target) {
    this.pendingRequests.put(requestId, target);
  }

  private void cancelRequest(int requestId) {
    // ConcurrentHashMap.remove takes and deletes in one atomic step, so each pending target is
    // cancelled at most once.
    com.github.piasy.biv.loader.glide.b pending = this.pendingRequests.remove(Integer.valueOf(requestId));
    if (pending != null) {
      this.requestManager.a(pending);
    }

  }

  @Override
  public View a(BigImageView parent, Uri uri, int imageScaleType) {
    ImageView thumbnail = (ImageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.ui_glide_thumbnail, parent, false);
    // 1 maps to FIT_CENTER, 2 to CENTER_CROP and 4 to FIT_START. 3 and any other value keep the
    // scale type from the layout.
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

    // The thumbnail load is not stored in pendingRequests, so a(position) does not cancel it.
    this.requestManager.a(uri).a(thumbnail);
    return (View) thumbnail;
  }

  @Override
  public void a(int position) {
    this.cancelRequest(position);
  }

  /**
   * The map is created first because every later call reads it. The client setup runs before the
   * request manager is obtained.
   */
  private GlideImageLoader(Context context, w client) {
    this.pendingRequests = new ConcurrentHashMap<>();
    com.github.piasy.biv.loader.glide.a_2.a(e_2.a(context), client);
    this.requestManager = e_2.b(context);
  }
}
