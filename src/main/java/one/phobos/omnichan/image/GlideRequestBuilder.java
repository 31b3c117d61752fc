package one.phobos.omnichan.image;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * Typed builder: each override forwards to a named method that calls super and
 * casts. The casts hold only while super returns this builder's class.
 */
public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

  @Override
  public RequestBuilder listener(com.bumptech.glide.request.RequestListener requestListener) {
    return this.addListener(requestListener);
  }

  @Override
  public RequestBuilder apply(com.bumptech.glide.request.RequestOptions options) {
    return this.applyOptions(options);
  }

  /**
   * clone() goes through cloneRequest, so a copy stays a GlideRequestBuilder.
   */
  @Override
  public RequestBuilder clone() {
    return this.cloneRequest();
  }

  public GlideRequestBuilder<TranscodeType> applyOptions(com.bumptech.glide.request.RequestOptions options) {
    return (GlideRequestBuilder) super.apply(options);
  }

  public GlideRequestBuilder<TranscodeType> addListener(com.bumptech.glide.request.RequestListener<TranscodeType> requestListener) {
    return (GlideRequestBuilder) super.listener(requestListener);
  }

  public GlideRequestBuilder<TranscodeType> thumbnail(RequestBuilder<TranscodeType> thumbnailRequest) {
    return (GlideRequestBuilder) super.thumbnail(thumbnailRequest);
  }

  public GlideRequestBuilder<TranscodeType> load(String string) {
    return (GlideRequestBuilder) super.load(string);
  }

  public GlideRequestBuilder<TranscodeType> load(Object model) {
    return (GlideRequestBuilder) super.load(model);
  }

  public GlideRequestBuilder<TranscodeType> load(Integer resourceId) {
    return (GlideRequestBuilder) super.load(resourceId);
  }

  public GlideRequestBuilder<TranscodeType> load(byte[] model) {
    return (GlideRequestBuilder) super.load(model);
  }

  /**
   * Same rule as the other named methods: it calls super.clone(), never this.clone(), which would recurse
   * without end.
   */
  public GlideRequestBuilder<TranscodeType> cloneRequest() {
    return (GlideRequestBuilder) super.clone();
  }

  public GlideRequestBuilder<TranscodeType> load(Uri model) {
    return (GlideRequestBuilder) super.load(model);
  }

  /**
   * Package-private; GlideRequests.createRequestBuilder constructs it.
   */
  GlideRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
    super(glide, requestManager, transcodeClass, context);
  }
}
