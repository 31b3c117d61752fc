package one.phobos.omnichan.addboard;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

// hides the loading indicator once the captcha page has loaded
public final class CaptchaWebViewClient extends WebViewClient {
  final LinearLayout layout;

  CaptchaWebViewClient(LinearLayout layout) {
    super();
    this.layout = layout;
  }

  /**
   * Hidden as GONE, so the loading header stops taking space once the page finishes.
   */
  @Override
  public void onPageFinished(WebView view, String url) {
    this.layout.setVisibility(View.GONE);
    super.onPageFinished(view, url);
  }
}
