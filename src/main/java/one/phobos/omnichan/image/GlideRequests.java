/*
 * Glide request manager that makes every builder a GlideRequestBuilder and every default options
 * object a GlideRequestOptions. GlideHelper obtains it by casting Glide.with(fragment), and
 * as(Class) is the single place where new builders are made.
 */
package one.phobos.omnichan.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.io.File;

/**
 * Request manager whose builders are GlideRequestBuilder. The casts in the as and load methods
 * rely on super creating builders through as(Class), which returns GlideRequestBuilder here.
 */
public class GlideRequests extends RequestManager {
  public <ResourceType> GlideRequestBuilder<ResourceType> createRequestBuilder(Class<ResourceType> transcodeClass) {
    // Passes on this manager's glide and context, so the builder is tied to this manager.
    return new GlideRequestBuilder<>(glide, this, transcodeClass, context);
  }

  public GlideRequestBuilder<Drawable> asDrawable() {
    return (GlideRequestBuilder) super.asDrawable();
  }

  public GlideRequestBuilder<Drawable> load(Object model) {
    // Glide's load methods start from asDrawable, which is why each load variant returns a
    // Drawable builder.
    return (GlideRequestBuilder) super.load(model);
  }

  public GlideRequestBuilder<File> asFile() {
    return (GlideRequestBuilder) super.asFile();
  }

  public GlideRequestBuilder<Drawable> load(String string) {
    return (GlideRequestBuilder) super.load(string);
  }

  public GlideRequestBuilder<Bitmap> asBitmap() {
    return (GlideRequestBuilder) super.asBitmap();
  }

  public GlideRequestBuilder<Drawable> load(Uri uri) {
    return (GlideRequestBuilder) super.load(uri);
  }

  public GlideRequestBuilder<Drawable> load(Integer resourceId) {
    return (GlideRequestBuilder) super.load(resourceId);
  }

  @Override
  public RequestBuilder as(Class transcodeClass) {
    return this.createRequestBuilder(transcodeClass);
  }

  // default options are always stored as GlideRequestOptions
  @Override
  protected void setRequestOptions(com.bumptech.glide.request.RequestOptions defaultOptions) {
    if (defaultOptions instanceof GlideRequestOptions) {
      super.setRequestOptions(defaultOptions);
    } else {
      // A plain RequestOptions is copied into a fresh GlideRequestOptions, so the caller's own
      // object is not the one stored and later casts to GlideRequestOptions succeed.
      super.setRequestOptions((new GlideRequestOptions()).applyOptions(defaultOptions));
    }

  }

  public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
    super(glide, lifecycle, treeNode, context);
  }
}
