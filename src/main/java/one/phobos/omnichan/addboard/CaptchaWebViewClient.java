package one.phobos.omnichan.addboard;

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
   * 8 is View.GONE, so the loading header stops taking space once the page finishes.
   */
  @Override
  public void onPageFinished(WebView view, String url) {
    this.layout.setVisibility(8);
    super.onPageFinished(view, url);
  }
}
