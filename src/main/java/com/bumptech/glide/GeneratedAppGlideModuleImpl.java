package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.util.Collections;
import java.util.Set;

import one.phobos.omnichan.image.GlideRequests;
import one.phobos.omnichan.image.OmnichanGlideModule;

/**
 * What Glide's annotation processor generates for the app's @GlideModule (the build runs no
 * annotation processing). Glide finds this class by name and takes from it the app module and a
 * request manager factory that makes GlideRequests, so Glide.with(...) returns a GlideRequests.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final OmnichanGlideModule appGlideModule;

  GeneratedAppGlideModuleImpl() {
    appGlideModule = new OmnichanGlideModule();
  }

  @Override
  public void applyOptions(Context context, GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(Context context, Glide glide, Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @Override
  public Set<Class<?>> getExcludedModuleClasses() {
    return Collections.emptySet();
  }

  @Override
  RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
    return new RequestManagerRetriever.RequestManagerFactory() {
      @Override
      public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode,
          Context context) {
        return new GlideRequests(glide, lifecycle, treeNode, context);
      }
    };
  }
}
