/*
 * Shows a dialog that asks the user to solve an extra CAPTCHA, then sends the answer as a token
 * over EventBus. create stores the post and client in companion fields, which every instance
 * shares, and onCreateView builds the dialog and shows it at once. Building the dialog starts an
 * asynchronous JSON request. When it succeeds, the request fills the cookie field and loads the
 * returned captcha HTML into the WebView. Submit then joins that cookie with the typed answer. The
 * TokenHolder that Submit posts comes back to onCaptchaEvent while the fragment is registered
 * between onStart and onStop, and that closes the dialog.
 */
package one.phobos.omnichan.addboard

import android.app.Fragment
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.Toast
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import one.phobos.omnichan.R
import one.phobos.omnichan.api.ChanClient
import one.phobos.omnichan.event.TokenHolder
import one.phobos.omnichan.models.NewPost
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.alert
import org.jetbrains.anko.ctx
import org.jetbrains.anko.customView
import org.jetbrains.anko.editText
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.textAppearance
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.webView
import org.jetbrains.anko.wrapContent

class EightChanCaptchaFragment : Fragment() {
    var webView: WebView? = null
    var editText: EditText? = null
    private var dialog: DialogInterface? = null
    var answer = ""
    var cookie = ""
    companion object {
        /**
         * Companion state exists once per process, so each call to create replaces the values left
         * by the previous fragment.
         */
        private var pendingPost: NewPost? = null
        private var pendingCookie = ""
        private var chanApi: ChanClient? = null

        fun setChanApi(api: ChanClient?) {
            chanApi = api
        }

        fun setPendingPost(post: NewPost?) {
            pendingPost = post
        }

        fun setPendingCookie(value: String) {
            pendingCookie = value
        }

        /**
         * Returns a fragment with no arguments bundle: all of its input goes through the companion
         * setters, and pendingCookie takes the post's board value.
         */
        fun create(postData: NewPost, chanApi: ChanClient): EightChanCaptchaFragment {
            val fragment = EightChanCaptchaFragment()
            setChanApi(chanApi)
            setPendingPost(postData)
            setPendingCookie(postData.board)
            return fragment
        }
    }
    override fun onStart() {
        super.onStart()
        // Registration pairs with the unregister in onStop; without it the TokenHolder posted on
        // Submit would not reach onCaptchaEvent.
        EventBus.getDefault().register(this)
    }
    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }
    // Closes the captcha dialog once an answer has been posted
    @Subscribe
    fun onCaptchaEvent(event: TokenHolder) {
        try {
            // Any exception from dismissing is swallowed, so handling the event never fails
            // because of the dialog.
            dialog?.dismiss()
        } catch(e: Exception) {
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // createDialog already calls show(), so the dialog appears here, before the returned view
        // is attached.
        dialog = createDialog()
        return ctx.customView<View> {
            dialog
        }
    }
    // The dialog belongs to this view: it goes with it, and a recreated view shows a new one.
    override fun onDestroyView() {
        dialog?.dismiss()
        super.onDestroyView()
    }
    /**
     * Builds the dialog with Anko and returns it already shown; the webView and editText fields
     * point at views inside it.
     */
    fun createDialog(): DialogInterface = alert {
        customView {
            verticalLayout {

                val loading = linearLayout {
                    textView(R.string.loading_captcha) {
                        textAppearance = android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle
                    }
                    gravity = Gravity.CENTER
                    progressBar {
                        isIndeterminate = true
                    }
                }
                textView("This board requires an additional CAPTCHA to create new topics.")
                // The WebView stays empty until the request succeeds, and the loading row above it
                // is hidden at that moment.
                webView = webView {
                    layoutParams = ViewGroup.LayoutParams(wrapContent, wrapContent)
                }

                editText = editText {
                    layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
                    requestFocus()
                }
                positiveButton("Submit") {
                    // The answer is read only when Submit is pressed. The token has the form
                    // cookie_answer, so cookie "abc" and answer "xyz" post "abc_xyz", while a
                    // submit before the captcha has loaded gives "_xyz".
                    answer = editText?.text.toString()
                    EventBus.getDefault().post(TokenHolder(cookie + "_" + answer))
                }
                "https://8ch.net/8chan-captcha/entrypoint.php?mode=get&extra=abcdefghijklmnopqrstuvwxyz".httpGet().responseJson { request, response, result ->
                    when (result) {
                        is Result.Success -> {
                            loading.visibility = View.GONE
                            val json = result.get().obj()
                            // The cookie that came with this captcha is kept in the field so
                            // Submit can pair it with the answer; if the "cookie" or "captchahtml"
                            // key is missing, getString throws.
                            cookie = json.getString("cookie")
                            val captchahtml = json.getString("captchahtml")
                            // The base URL lets relative links and images in the captcha HTML
                            // resolve against the site.
                            webView?.loadDataWithBaseURL("https://8ch.net/", captchahtml, "text/html", "UTF-8", "")
                        }
                        is Result.Failure -> {
                            // Without a captcha there is nothing to answer: the dialog closes and
                            // says why.
                            dialog?.dismiss()
                            Toast.makeText(loading.context, "Failed to load the CAPTCHA", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }.show()
}
