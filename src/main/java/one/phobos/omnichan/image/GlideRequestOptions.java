/*
 * Subclasses Glide's RequestOptions so that option chains and copies keep this type; GlideRequests
 * wraps any plain default options in a new instance of it. The base names are overridden only to
 * redirect: override goes to overrideSize, format to setDecodeFormat, clone to copyOptions, and so
 * on. Crop and fit methods such as centerCrop instead override the base directly with a narrower
 * return type. Because the class is final, none of its methods can be overridden further.
 */
package one.phobos.omnichan.image;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.Transformation;

/**
 * Every override forwards to a named method, which calls the same super method and
 * casts the result. Chained calls therefore stay typed as GlideRequestOptions. The casts require
 * super to return an instance of this class.
 */
public final class GlideRequestOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {
  /**
   * Glide's single-size override applies the value as both width and height, so override(300)
   * requests a 300 by 300 image.
   */
  @Override
  public com.bumptech.glide.request.RequestOptions override(int size) {
    return this.overrideSize(size);
  }

  @Override
  public com.bumptech.glide.request.RequestOptions override(int width, int height) {
    return this.overrideSize(width, height);
  }

  @Override
  public com.bumptech.glide.request.RequestOptions apply(com.bumptech.glide.request.RequestOptions options) {
    // Merges the given options into this object rather than replacing it; GlideRequests relies on
    // this to turn plain options into this class.
    return this.applyOptions(options);
  }

  @Override
  public com.bumptech.glide.request.RequestOptions priority(Priority priority) {
    return this.setPriority(priority);
  }

  @Override
  public com.bumptech.glide.request.RequestOptions format(DecodeFormat format) {
    return this.setDecodeFormat(format);
  }

  @Override
  public com.bumptech.glide.request.RequestOptions downsample(DownsampleStrategy strategy) {
    return this.setDownsampleStrategy(strategy);
  }

  @Override
  public com.bumptech.glide.request.RequestOptions set(com.bumptech.glide.load.Option option, Object value) {
    // Takes a raw Option and an Object, so the match between the option's type and the value is
    // not checked here, unlike in setOption.
    return this.setOption(option, value);
  }

  /**
   * The raw Transformation is passed on; setBitmapTransformation declares it as Transformation<Bitmap>.
   */
  @Override
  public com.bumptech.glide.request.RequestOptions transform(Transformation transformation) {
    return this.setBitmapTransformation(transformation);
  }

  @Override
  public com.bumptech.glide.request.RequestOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy strategy) {
    return this.setDiskCacheStrategy(strategy);
  }

  @Override
  public com.bumptech.glide.request.RequestOptions signature(com.bumptech.glide.load.Key transformation) {
    // Forwards to setTransformation, which calls super.signature, so the key is stored as the
    // request's signature.
    return this.setTransformation(transformation);
  }

  @Override
  public com.bumptech.glide.request.RequestOptions decode(Class resourceClass) {
    // Forwards to setResourceClass, which calls super.decode with the same class.
    return this.setResourceClass(resourceClass);
  }

  @Override
  public com.bumptech.glide.request.RequestOptions skipMemoryCache(boolean flag) {
    return this.setSkipMemoryCache(flag);
  }

  @Override
  public com.bumptech.glide.request.RequestOptions onlyRetrieveFromCache(boolean flag) {
    return this.setOnlyRetrieveFromCache(flag);
  }

  @Override
  public com.bumptech.glide.request.RequestOptions clone() {
    // copyOptions relies on super.clone; Java's Object.clone keeps the runtime class, so the copy
    // is a GlideRequestOptions and its cast holds.
    return this.copyOptions();
  }

  /**
   * Named methods must call super, never the matching override. For example, if circleCrop called
   * this.circleCrop(), it would call itself and loop until the stack overflows.
   */
  public final GlideRequestOptions circleCrop() {
    return (GlideRequestOptions) super.circleCrop();
  }

  /**
   * The optional variants call Glide's optional forms, which apply the transformation only to
   * resource types Glide has one registered for, instead of failing for the others.
   */
  public final GlideRequestOptions optionalFitCenter() {
    return (GlideRequestOptions) super.optionalFitCenter();
  }

  public final GlideRequestOptions optionalCenterInside() {
    return (GlideRequestOptions) super.optionalCenterInside();
  }

  public final GlideRequestOptions overrideSize(int width, int height) {
    return (GlideRequestOptions) super.override(width, height);
  }

  public final GlideRequestOptions setResourceClass(Class<?> resourceClass) {
    return (GlideRequestOptions) super.decode(resourceClass);
  }

  /**
   * Square size: overrideSize(200) is the same as overrideSize(200, 200).
   */
  public final GlideRequestOptions overrideSize(int width) {
    return (GlideRequestOptions) super.override(width);
  }

  public final GlideRequestOptions centerCrop() {
    return (GlideRequestOptions) super.centerCrop();
  }

  public final GlideRequestOptions copyOptions() {
    return (GlideRequestOptions) super.clone();
  }

  public final GlideRequestOptions optionalCenterCrop() {
    return (GlideRequestOptions) super.optionalCenterCrop();
  }

  public final GlideRequestOptions setDiskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy strategy) {
    return (GlideRequestOptions) super.diskCacheStrategy(strategy);
  }

  /**
   * The type parameter ties the value to the option, so a value of the wrong type fails at compile
   * time.
   */
  public final <T> GlideRequestOptions setOption(com.bumptech.glide.load.Option<T> option, T value) {
    return (GlideRequestOptions) super.set(option, value);
  }

  public final GlideRequestOptions setTransformation(com.bumptech.glide.load.Key transformation) {
    return (GlideRequestOptions) super.signature(transformation);
  }

  public final GlideRequestOptions setBitmapTransformation(Transformation<Bitmap> transformation) {
    // Accepts only Transformation<Bitmap>; transform reaches it with a raw type.
    return (GlideRequestOptions) super.transform(transformation);
  }

  public final GlideRequestOptions applyOptions(com.bumptech.glide.request.RequestOptions options) {
    return (GlideRequestOptions) super.apply(options);
  }

  public final GlideRequestOptions setOnlyRetrieveFromCache(boolean flag) {
    return (GlideRequestOptions) super.onlyRetrieveFromCache(flag);
  }

  public final GlideRequestOptions centerInside() {
    return (GlideRequestOptions) super.centerInside();
  }

  public final GlideRequestOptions fitCenter() {
    return (GlideRequestOptions) super.fitCenter();
  }

  public final GlideRequestOptions setSkipMemoryCache(boolean flag) {
    return (GlideRequestOptions) super.skipMemoryCache(flag);
  }

  public final GlideRequestOptions setDownsampleStrategy(DownsampleStrategy strategy) {
    return (GlideRequestOptions) super.downsample(strategy);
  }

  public final GlideRequestOptions setDecodeFormat(DecodeFormat format) {
    return (GlideRequestOptions) super.format(format);
  }

  /**
   * Glide accepts a multiplier between 0 and 1 and throws for anything else; 0.5 loads at half the
   * target size.
   */
  public final GlideRequestOptions sizeMultiplier(float sizeMultiplier) {
    return (GlideRequestOptions) super.sizeMultiplier(sizeMultiplier);
  }

  public final GlideRequestOptions setPriority(Priority priority) {
    return (GlideRequestOptions) super.priority(priority);
  }
}
