/*
 * Shows a reCAPTCHA challenge inside a dialog, using a fragment whose own view is an empty
 * placeholder. createFragment stores the post, the client and postData.getBoard() in static fields
 * shared by every instance, then returns a bare fragment. onCreateView opens the dialog through
 * showCaptchaDialog, which stacks a loading header above a JavaScript-enabled WebView and loads
 * captchaHtml into it; CaptchaWebViewClient hides the header when the page finishes. Between
 * onStart and onStop the fragment is registered on the default EventBus, and a TokenHolder event
 * dismisses the dialog.
 */
package one.phobos.omnichan.addboard;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import one.phobos.omnichan.CaptchaJavascriptInterface;
import one.phobos.omnichan.api.ChanClient;
import one.phobos.omnichan.event.TokenHolder;
import one.phobos.omnichan.models.NewPost;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jetbrains.anko._LinearLayout;
import org.jetbrains.anko.$$Anko$Factories$CustomViews;
import org.jetbrains.anko.$$Anko$Factories$Sdk25View;
import org.jetbrains.anko.$$Anko$Factories$Sdk25ViewGroup;
import org.jetbrains.anko.AlertBuilder;
import org.jetbrains.anko.AlertBuilderKt;
import org.jetbrains.anko.AndroidDialogsKt;
import org.jetbrains.anko.CustomLayoutPropertiesKt;
import org.jetbrains.anko.internals.AnkoInternals;

public final class CaptchaFragment extends Fragment {
  public static final Companion Companion = new Companion();
  /**
   * Static, so every instance sees the value from the latest createFragment call; createFragment
   * fills it from postData.getBoard().
   */
  private static String threadId = "";
  private static ChanClient chanApi;
  private static NewPost pendingPost;
  private static final String recaptchaSiteKey = "YOUR_RECAPTCHA_SITE_KEY";
  /**
   * Built once when the class loads, with recaptchaSiteKey spliced into the widget's data-sitekey.
   * The widget's data-callback runs recaptcha_callback, which reads the response token and passes
   * it to android.ReturnCaptcha. The name "android" must stay equal to the name given to
   * addJavascriptInterface in buildContent, or the call finds no object.
   */
  private static String captchaHtml =

                                      "<body style=\"text-align:center;\">\n" +
                                      "        <script src=\"https://www.google.com/recaptcha/api.js\" async defer></script><script type=\"text/javascript\">\n" +
                                      "        function recaptcha_callback(){var token=grecaptcha.getResponse();android.ReturnCaptcha(token);}\n" +
                                      "        </script><form action=\"?\" method=\"POST\"><div class=\"g-recaptcha\" data-sitekey=\"" + recaptchaSiteKey + "\"\n" +
                                      "        data-callback=\"recaptcha_callback\" style=\"display:inline-block;margin:0 auto;\"></div></form></body>";

  /**
   * Null until buildContent runs; after that it is the WebView inside the current dialog.
   */
  private WebView webView;
  /**
   * Set in onCreateView from showCaptchaDialog; both onCaptchaEvent and onDestroyView dismiss it.
   */
  private DialogInterface captchaDialog;
  private HashMap viewCache;

  public final void setWebView(WebView webView) {
    this.webView = webView;
  }

  public final WebView getWebView() {
    return this.webView;
  }

  /**
   * Anko's alert takes two nested builders: the outer one gives the AlertBuilder a custom view,
   * and the inner one fills that view's ViewManager. getActivity() supplies the context, so the
   * fragment must be attached when this runs. The dialog is shown before its DialogInterface is
   * returned.
   */
  public final DialogInterface showCaptchaDialog() {
    return AndroidDialogsKt.alert(this.getActivity(), (Function1) (new Function1() {
      @Override
      public Object invoke(Object builder) {
        this.buildDialog((AlertBuilder) builder);
        return Unit.INSTANCE;
      }

      public void buildDialog(AlertBuilder<? extends DialogInterface> $receiver) {
        AlertBuilderKt.customView($receiver, (Function1) (new Function1() {
          @Override
          public Object invoke(Object manager) {
            this.buildContent((ViewManager) manager);
            return Unit.INSTANCE;
          }

          public void buildContent(ViewManager $receiver) {
            // Children of this vertical layout stack in the order they are added: the loading
            // header first, then the WebView below it.
            View rootView = (View) $$Anko$Factories$CustomViews.INSTANCE.getVERTICAL_LAYOUT_FACTORY()
                    .invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext($receiver), 0));
            ViewManager rootManager = (ViewManager) rootView;

            // loading indicator, shown until the captcha page has finished loading
            View loadingView = (View) $$Anko$Factories$Sdk25ViewGroup.INSTANCE.getLINEAR_LAYOUT()
                    .invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(rootManager), 0));
            _LinearLayout loadingLayout = (_LinearLayout) loadingView;
            ViewManager loadingManager = (ViewManager) loadingLayout;

            View titleView = (View) $$Anko$Factories$Sdk25View.INSTANCE.getTEXT_VIEW()
                    .invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(loadingManager), 0));
            TextView title = (TextView) titleView;
            // setTextAppearance(int) exists only from API 23; older devices use the overload that
            // takes a Context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
              title.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
            } else {
              title.setTextAppearance(title.getContext(), android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
            }

            title.setText(one.phobos.omnichan.R.string.loading_captcha);
            AnkoInternals.INSTANCE.addView(loadingManager, titleView);

            // Centres the title and spinner.
            loadingLayout.setGravity(Gravity.CENTER);
            View progressView = (View) $$Anko$Factories$Sdk25View.INSTANCE.getPROGRESS_BAR()
                    .invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(loadingManager), 0));
            ((ProgressBar) progressView).setIndeterminate(true);
            AnkoInternals.INSTANCE.addView(loadingManager, progressView);

            // Added before the WebView so the header sits on top; it is kept as loadingContainer
            // so CaptchaWebViewClient can hide it later.
            AnkoInternals.INSTANCE.addView(rootManager, loadingView);
            LinearLayout loadingContainer = (LinearLayout) loadingView;

            CaptchaFragment fragment = CaptchaFragment.this;
            View webViewView = (View) $$Anko$Factories$Sdk25View.INSTANCE.getWEB_VIEW()
                    .invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(rootManager), 0));
            WebView captchaWebView = (WebView) webViewView;
            captchaWebView.setLayoutParams(new ViewGroup.LayoutParams(CustomLayoutPropertiesKt.getWrapContent(), CustomLayoutPropertiesKt.getWrapContent()));
            WebSettings settings = captchaWebView.getSettings();
            // The page's reCAPTCHA script and its callback need JavaScript; without it the widget
            // never renders and no token reaches the interface.
            settings.setJavaScriptEnabled(true);
            captchaWebView.addJavascriptInterface(new CaptchaJavascriptInterface(), "android");
            captchaWebView.setWebViewClient((WebViewClient) (new CaptchaWebViewClient(loadingContainer)));

            AnkoInternals.INSTANCE.addView(rootManager, webViewView);

            // The WebView is stored on the fragment and read back through the getter, so the load
            // runs only when the stored value is non-null.
            fragment.setWebView(captchaWebView);
            WebView loadedWebView = CaptchaFragment.this.getWebView();
            if (loadedWebView != null) {
              // The base URL becomes the page's origin, so the widget runs as if hosted on that
              // site rather than under an empty data origin. The empty last argument is the
              // history URL.
              loadedWebView.loadDataWithBaseURL("https://boards.4chan.org", Companion.getCaptchaHtml(), "text/html", "UTF-8", "");
            }

            // The root layout goes into the dialog only after all its children exist.
            AnkoInternals.INSTANCE.addView($receiver, rootView);
          }
        }));
      }

    })).show();
  }

  public void onStart() {
    super.onStart();
    // Registered here and unregistered in onStop, so events arrive only while the fragment is
    // started, and the bus keeps no reference to it after that.
    EventBus.getDefault().register(this);
  }

  public void onStop() {
    EventBus.getDefault().unregister(this);
    super.onStop();
  }

  @Subscribe
  public final void onCaptchaEvent(TokenHolder event) {
    // Any exception from dismiss is swallowed, so a late event for a dialog that can no longer be
    // dismissed is ignored.
    try {
      DialogInterface dialog = this.captchaDialog;
      if (dialog != null) {
        dialog.dismiss();
      }
    } catch (Exception e) {
    }
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A new dialog opens every time the view is created, and onDestroyView closes it. The
    // returned View is an empty placeholder; the visible UI is the dialog.
    this.captchaDialog = showCaptchaDialog();
    Activity activity = getActivity();
    Context context = activity;
    View view = AnkoInternals.initiateView(AnkoInternals.INSTANCE.wrapContextIfNeeded(context, 0), View.class);
    AnkoInternals.INSTANCE.addView(context, view);
    return view;
  }

  public void clearViewCache() {
    if (this.viewCache != null) {
      this.viewCache.clear();
    }

  }

  public void onDestroyView() {
    // The dialog belongs to this view: it goes with it, and a recreated view shows a new one.
    if (this.captchaDialog != null) {
      this.captchaDialog.dismiss();
    }
    super.onDestroyView();
    this.clearViewCache();
  }

  /**
   * Each setter writes the outer class's static field, so the values are shared by all fragments
   * rather than held per instance.
   */
  public static final class Companion {
    private Companion() {
    }

    public final void setThreadId(String threadId) {
      CaptchaFragment.threadId = threadId;
    }

    public final void setChanApi(ChanClient chanApi) {
      CaptchaFragment.chanApi = chanApi;
    }

    public final void setPendingPost(NewPost pendingPost) {
      CaptchaFragment.pendingPost = pendingPost;
    }

    /**
     * Static state is written before the fragment is used: the client first, then the post, then
     * the board value into threadId. A null postData fails at getBoard() after the client and a
     * null post have already been stored.
     */
    public final CaptchaFragment createFragment(NewPost postData, ChanClient chanAPI) {
      CaptchaFragment fragment = new CaptchaFragment();
      CaptchaFragment.Companion.setChanApi(chanAPI);
      ((CaptchaFragment.Companion) this).setPendingPost(postData);
      ((CaptchaFragment.Companion) this).setThreadId(postData.getBoard());
      return fragment;
    }

    public final String getCaptchaHtml() {
      return CaptchaFragment.captchaHtml;
    }
  }

  /**
   * Static shortcut to the companion's factory, taking the same arguments.
   */
  public static CaptchaFragment createFragment(NewPost postData, ChanClient chanApi) {
    return Companion.createFragment(postData, chanApi);
  }
}
