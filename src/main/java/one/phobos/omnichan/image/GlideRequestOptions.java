package one.phobos.omnichan.image;

import android.graphics.Bitmap;

import com.bumptech.glide.i;
import com.bumptech.glide.load.b_2;
import com.bumptech.glide.load.c.a.j;
import com.bumptech.glide.load.l;

/**
 * Every single-letter override forwards to a named method, which calls the same super method and
 * casts the result. Chained calls therefore stay typed as GlideRequestOptions. The casts require
 * super to return an instance of this class.
 */
public final class GlideRequestOptions extends com.bumptech.glide.f.g implements Cloneable {
  @Override
  public com.bumptech.glide.f.g a(float sizeMultiplier) {
    return this.sizeMultiplier(sizeMultiplier);
  }

  @Override
  public com.bumptech.glide.f.g a(int size) {
    return this.overrideSize(size);
  }

  @Override
  public com.bumptech.glide.f.g a(int width, int height) {
    return this.overrideSize(width, height);
  }

  @Override
  public com.bumptech.glide.f.g a(com.bumptech.glide.f.g options) {
    return this.applyOptions(options);
  }

  @Override
  public com.bumptech.glide.f.g a(i priority) {
    return this.setPriority(priority);
  }

  @Override
  public com.bumptech.glide.f.g a(b_2 format) {
    return this.setDecodeFormat(format);
  }

  @Override
  public com.bumptech.glide.f.g a(j strategy) {
    return this.setDownsampleStrategy(strategy);
  }

  /**
   * Passes the raw value on. The typed setOption is what ties the value type to the option.
   */
  @Override
  public com.bumptech.glide.f.g a(com.bumptech.glide.load.h option, Object value) {
    return this.setOption(option, value);
  }

  /**
   * The raw l is passed on; setBitmapTransformation declares it as l<Bitmap>.
   */
  @Override
  public com.bumptech.glide.f.g a(l transformation) {
    return this.setBitmapTransformation(transformation);
  }

  @Override
  public com.bumptech.glide.f.g b(com.bumptech.glide.load.engine.i strategy) {
    return this.setDiskCacheStrategy(strategy);
  }

  @Override
  public com.bumptech.glide.f.g b(com.bumptech.glide.load.g transformation) {
    return this.setTransformation(transformation);
  }

  @Override
  public com.bumptech.glide.f.g b(Class resourceClass) {
    return this.setResourceClass(resourceClass);
  }

  @Override
  public com.bumptech.glide.f.g b(boolean flag) {
    return this.setSkipMemoryCache(flag);
  }

  @Override
  public com.bumptech.glide.f.g c() {
    return this.copyOptions();
  }

  @Override
  public com.bumptech.glide.f.g c(boolean flag) {
    return this.setOnlyRetrieveFromCache(flag);
  }

  /**
   * clone goes through copyOptions, so copies keep this class and no CloneNotSupportedException is
   * declared.
   */
  @Override
  public Object clone() {
    return this.copyOptions();
  }

  @Override
  public com.bumptech.glide.f.g f() {
    return this.centerCrop();
  }

  @Override
  public com.bumptech.glide.f.g g() {
    return this.centerInside();
  }

  @Override
  public com.bumptech.glide.f.g h() {
    return this.fitCenter();
  }

  @Override
  public com.bumptech.glide.f.g i() {
    return this.circleCrop();
  }

  @Override
  public com.bumptech.glide.f.g j() {
    return this.optionalCenterCrop();
  }

  @Override
  public com.bumptech.glide.f.g k() {
    return this.optionalCenterInside();
  }

  @Override
  public com.bumptech.glide.f.g l() {
    return this.optionalFitCenter();
  }

  /**
   * Named methods must call super, never the matching override. For example, if circleCrop called
   * this.i(), then i() would call circleCrop() and loop until the stack overflows.
   */
  public final GlideRequestOptions circleCrop() {
    return (GlideRequestOptions) super.i();
  }

  public final GlideRequestOptions optionalFitCenter() {
    return (GlideRequestOptions) super.l();
  }

  public final GlideRequestOptions optionalCenterInside() {
    return (GlideRequestOptions) super.k();
  }

  public final GlideRequestOptions overrideSize(int width, int height) {
    return (GlideRequestOptions) super.a(width, height);
  }

  public final GlideRequestOptions setResourceClass(Class<?> resourceClass) {
    return (GlideRequestOptions) super.b(resourceClass);
  }

  public final GlideRequestOptions overrideSize(int width) {
    return (GlideRequestOptions) super.a(width);
  }

  public final GlideRequestOptions centerCrop() {
    return (GlideRequestOptions) super.f();
  }

  public final GlideRequestOptions copyOptions() {
    return (GlideRequestOptions) super.c();
  }

  public final GlideRequestOptions optionalCenterCrop() {
    return (GlideRequestOptions) super.j();
  }

  public final GlideRequestOptions setDiskCacheStrategy(com.bumptech.glide.load.engine.i strategy) {
    return (GlideRequestOptions) super.b(strategy);
  }

  /**
   * The generic T makes callers pass a value that matches the option's type.
   */
  public final <T> GlideRequestOptions setOption(com.bumptech.glide.load.h<T> option, T value) {
    return (GlideRequestOptions) super.a(option, value);
  }

  public final GlideRequestOptions setTransformation(com.bumptech.glide.load.g transformation) {
    return (GlideRequestOptions) super.b(transformation);
  }

  public final GlideRequestOptions setBitmapTransformation(l<Bitmap> transformation) {
    return (GlideRequestOptions) super.a(transformation);
  }

  public final GlideRequestOptions applyOptions(com.bumptech.glide.f.g options) {
    return (GlideRequestOptions) super.a(options);
  }

  public final GlideRequestOptions setOnlyRetrieveFromCache(boolean flag) {
    return (GlideRequestOptions) super.c(flag);
  }

  public final GlideRequestOptions centerInside() {
    return (GlideRequestOptions) super.g();
  }

  public final GlideRequestOptions fitCenter() {
    return (GlideRequestOptions) super.h();
  }

  public final GlideRequestOptions setSkipMemoryCache(boolean flag) {
    return (GlideRequestOptions) super.b(flag);
  }

  public final GlideRequestOptions setDownsampleStrategy(j strategy) {
    return (GlideRequestOptions) super.a(strategy);
  }

  public final GlideRequestOptions setDecodeFormat(b_2 format) {
    return (GlideRequestOptions) super.a(format);
  }

  public final GlideRequestOptions sizeMultiplier(float sizeMultiplier) {
    return (GlideRequestOptions) super.a(sizeMultiplier);
  }

  public final GlideRequestOptions setPriority(i priority) {
    return (GlideRequestOptions) super.a(priority);
  }
}
