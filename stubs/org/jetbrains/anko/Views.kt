// Stand-in for Anko 0.10 sdk25 Views.kt (textView, editText, progressBar, webView, listView, linearLayout, with their factory objects).
package org.jetbrains.anko

import android.content.Context
import android.view.ViewManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

@PublishedApi
internal object `$$Anko$Factories$Sdk25View` {
    val EDIT_TEXT = { ctx: Context -> EditText(ctx) }
    val LIST_VIEW = { ctx: Context -> ListView(ctx) }
    val PROGRESS_BAR = { ctx: Context -> ProgressBar(ctx) }
    val TEXT_VIEW = { ctx: Context -> TextView(ctx) }
    val WEB_VIEW = { ctx: Context -> WebView(ctx) }
}

@PublishedApi
internal object `$$Anko$Factories$Sdk25ViewGroup` {
    val FRAME_LAYOUT = { ctx: Context -> _FrameLayout(ctx) }
    val LINEAR_LAYOUT = { ctx: Context -> _LinearLayout(ctx) }
}

inline fun ViewManager.editText(init: EditText.() -> Unit): EditText =
        ankoView(`$$Anko$Factories$Sdk25View`.EDIT_TEXT, theme = 0) { init() }

inline fun ViewManager.listView(init: ListView.() -> Unit): ListView =
        ankoView(`$$Anko$Factories$Sdk25View`.LIST_VIEW, theme = 0) { init() }

inline fun ViewManager.progressBar(init: ProgressBar.() -> Unit): ProgressBar =
        ankoView(`$$Anko$Factories$Sdk25View`.PROGRESS_BAR, theme = 0) { init() }

inline fun ViewManager.textView(text: CharSequence?): TextView =
        ankoView(`$$Anko$Factories$Sdk25View`.TEXT_VIEW, theme = 0) { setText(text) }

inline fun ViewManager.textView(text: Int, init: TextView.() -> Unit): TextView =
        ankoView(`$$Anko$Factories$Sdk25View`.TEXT_VIEW, theme = 0) {
            init()
            setText(text)
        }

inline fun ViewManager.webView(init: WebView.() -> Unit): WebView =
        ankoView(`$$Anko$Factories$Sdk25View`.WEB_VIEW, theme = 0) { init() }

inline fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit): LinearLayout =
        ankoView(`$$Anko$Factories$Sdk25ViewGroup`.LINEAR_LAYOUT, theme = 0) { init() }
