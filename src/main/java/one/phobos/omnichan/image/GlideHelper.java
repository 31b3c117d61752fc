package one.phobos.omnichan.image;

import android.support.v4.app.Fragment;

import com.bumptech.glide.Glide;

public final class GlideHelper {
  /**
   * The cast assumes Glide.with returns a GlideRequests for this fragment.
   */
  public static GlideRequests getGlideRequests(Fragment fragment) {
    return (GlideRequests) Glide.with(fragment);
  }
}
