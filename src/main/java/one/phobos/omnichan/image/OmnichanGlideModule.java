package one.phobos.omnichan.image;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

/**
 * The app's Glide module: Glide fetches URLs through OkHttp with the DownloadProgress interceptor,
 * so ImageLoadingHelper's listeners see the bytes as they arrive.
 */
@GlideModule
public final class OmnichanGlideModule extends AppGlideModule {
  @Override
  public void registerComponents(Context context, Glide glide, Registry registry) {
    registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(DownloadProgress.createClient()));
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return false;
  }
}
