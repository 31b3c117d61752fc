package one.phobos.omnichan

import android.webkit.JavascriptInterface

import one.phobos.omnichan.event.TokenHolder

import org.greenrobot.eventbus.EventBus

/**
 * Bridge that the captcha page reaches as `android`. The solved token is posted as a TokenHolder,
 * which the posting screen and the captcha dialog both receive.
 */
class CaptchaJavascriptInterface {
    @JavascriptInterface
    fun ReturnCaptcha(token: String) {
        EventBus.getDefault().post(TokenHolder(token))
    }
}
