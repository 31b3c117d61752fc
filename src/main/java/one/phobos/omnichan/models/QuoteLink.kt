package one.phobos.omnichan.models

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import one.phobos.omnichan.event.PostClickAction

import org.greenrobot.eventbus.EventBus

/**
 * A ">>value" link in the comment of post. A click posts the quote-link action for that post. No
 * view is sent, so the receiver takes the post from the event. The colour is left to the
 * ForegroundColorSpan that covers the same text.
 */
class QuoteLink(private val post: Post, val value: String) : ClickableSpan() {
    override fun onClick(widget: View) {
        EventBus.getDefault().post(PostClickAction(null, PostClickAction.actionOpen, 0, post, value))
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = true
    }
}
