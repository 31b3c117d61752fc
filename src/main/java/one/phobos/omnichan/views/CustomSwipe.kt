package one.phobos.omnichan.views

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.util.AttributeSet

/**
 * The pull-to-refresh container of the board screen (`swipeContainer` in activity_board).
 */
class CustomSwipe @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        SwipeRefreshLayout(context, attrs)
