package one.phobos.omnichan.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.c.m;
import com.bumptech.glide.e_2;
import com.bumptech.glide.j;
import com.bumptech.glide.k;

import java.io.File;

/**
 * Request manager whose builders are GlideRequestBuilder. The casts in the as and load methods
 * rely on super creating builders through a(Class), which returns GlideRequestBuilder here.
 */
public class GlideRequests extends k {
  public <ResourceType> GlideRequestBuilder<ResourceType> createRequestBuilder(Class<ResourceType> transcodeClass) {
    return new GlideRequestBuilder<>(a, this, transcodeClass, b);
  }

  public GlideRequestBuilder<Drawable> asDrawable() {
    return (GlideRequestBuilder) super.g();
  }

  public GlideRequestBuilder<File> load(Object model) {
    return (GlideRequestBuilder) super.a(model);
  }

  public GlideRequestBuilder<File> asFile() {
    return (GlideRequestBuilder) super.h();
  }

  public GlideRequestBuilder<Drawable> load(String string) {
    return (GlideRequestBuilder) super.a(string);
  }

  public GlideRequestBuilder<Bitmap> asBitmap() {
    return (GlideRequestBuilder) super.f();
  }

  public GlideRequestBuilder<Drawable> load(Uri uri) {
    return (GlideRequestBuilder) super.a(uri);
  }

  public GlideRequestBuilder<Drawable> load(Integer resourceId) {
    return (GlideRequestBuilder) super.a(resourceId);
  }

  @Override
  public j a(Object model) {
    return this.load(model);
  }

  @Override
  public j a(Uri uri) {
    return this.load(uri);
  }

  @Override
  public j a(Integer resourceId) {
    return this.load(resourceId);
  }

  /**
   * This override makes every builder that super creates a GlideRequestBuilder.
   */
  @Override
  public j a(Class transcodeClass) {
    return this.createRequestBuilder(transcodeClass);
  }

  @Override
  public j a(String string) {
    return this.load(string);
  }

  @Override
  public j f() {
    return this.asBitmap();
  }

  @Override
  public j g() {
    return this.asDrawable();
  }

  @Override
  public j h() {
    return this.asFile();
  }

  // default options are always stored as GlideRequestOptions
  @Override
  protected void a(com.bumptech.glide.f.g defaultOptions) {
    // Plain options are copied into a new GlideRequestOptions, so chained calls on the stored
    // defaults return the subclass.
    if (defaultOptions instanceof GlideRequestOptions) {
      super.a(defaultOptions);
    } else {
      super.a((new GlideRequestOptions()).applyOptions(defaultOptions));
    }

  }

  public GlideRequests(e_2 glide, com.bumptech.glide.c.h connectivityMonitor, m requestTracker, Context context) {
    super(glide, connectivityMonitor, requestTracker, context);
  }
}
