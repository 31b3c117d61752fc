package one.phobos.omnichan.image;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.e_2;
import com.bumptech.glide.j;
import com.bumptech.glide.k;

/**
 * Typed builder: each single-letter override forwards to a named method that calls super and
 * casts. The casts hold only while super returns this builder's class.
 */
public class GlideRequestBuilder<TranscodeType> extends j<TranscodeType> implements Cloneable {

  @Override
  public j a(com.bumptech.glide.f.f requestListener) {
    return this.addListener(requestListener);
  }

  @Override
  public j a(Object model) {
    return this.load(model);
  }

  @Override
  public j a(Uri model) {
    return this.load(model);
  }

  @Override
  public j a(Integer resourceId) {
    return this.load(resourceId);
  }

  @Override
  public j a(String string) {
    return this.load(string);
  }

  @Override
  public j a(byte[] model) {
    return this.load(model);
  }

  @Override
  public j a(com.bumptech.glide.f.g options) {
    return this.applyOptions(options);
  }

  @Override
  public j a(j thumbnailRequest) {
    return this.thumbnail(thumbnailRequest);
  }

  /**
   * b() and clone() both go through cloneRequest, so a copy stays a GlideRequestBuilder.
   */
  @Override
  public j b() {
    return this.cloneRequest();
  }

  @Override
  public Object clone() {
    return this.cloneRequest();
  }

  public GlideRequestBuilder<TranscodeType> applyOptions(com.bumptech.glide.f.g options) {
    return (GlideRequestBuilder) super.a(options);
  }

  public GlideRequestBuilder<TranscodeType> addListener(com.bumptech.glide.f.f<TranscodeType> requestListener) {
    return (GlideRequestBuilder) super.a(requestListener);
  }

  public GlideRequestBuilder<TranscodeType> thumbnail(j<TranscodeType> thumbnailRequest) {
    return (GlideRequestBuilder) super.a(thumbnailRequest);
  }

  public GlideRequestBuilder<TranscodeType> load(String string) {
    return (GlideRequestBuilder) super.a(string);
  }

  public GlideRequestBuilder<TranscodeType> load(Object model) {
    return (GlideRequestBuilder) super.a(model);
  }

  public GlideRequestBuilder<TranscodeType> load(Integer resourceId) {
    return (GlideRequestBuilder) super.a(resourceId);
  }

  public GlideRequestBuilder<TranscodeType> load(byte[] model) {
    return (GlideRequestBuilder) super.a(model);
  }

  /**
   * Same rule as the other named methods: it calls super.b(), never this.b(), which would recurse
   * without end.
   */
  public GlideRequestBuilder<TranscodeType> cloneRequest() {
    return (GlideRequestBuilder) super.b();
  }

  public GlideRequestBuilder<TranscodeType> load(Uri model) {
    return (GlideRequestBuilder) super.a(model);
  }

  /**
   * Package-private; GlideRequests.createRequestBuilder constructs it.
   */
  GlideRequestBuilder(e_2 glide, k requestManager, Class<TranscodeType> transcodeClass, Context context) {
    super(glide, requestManager, transcodeClass, context);
  }
}
