package one.phobos.omnichan.image;

import android.support.v4.app.Fragment;

import com.bumptech.glide.e_2;

public final class GlideHelper {
  /**
   * The cast assumes e_2.a returns a GlideRequests for this fragment.
   */
  public static GlideRequests getGlideRequests(Fragment fragment) {
    return (GlideRequests) e_2.a(fragment);
  }
}
