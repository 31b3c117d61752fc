/*
 * BigImageView gets the bar from getView and then reports through onStart, onProgress and
 * onFinish; the bar is kept in progressBar so those callbacks can reach it. Each callback goes
 * through a null-safe call, so one that arrives before getView changes nothing. The bar appears on
 * start, fills as progress is reported and leaves the layout when loading ends.
 */
package one.phobos.omnichan.views

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar

import com.github.piasy.biv.view.BigImageView

/**
 * Download progress of a BigImageView: a horizontal progress bar across the middle of the view,
 * indeterminate until the first progress report.
 */
class ProgressIndicator : com.github.piasy.biv.indicator.ProgressIndicator {
    private var progressBar: ProgressBar? = null

    override fun getView(parent: BigImageView): View {
        val bar = ProgressBar(parent.context, null, android.R.attr.progressBarStyleHorizontal)
        bar.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        // With max 100, a reported progress of 40 fills 40 of the bar's 100 steps.
        bar.max = 100
        bar.isIndeterminate = true
        progressBar = bar
        return bar
    }

    override fun onStart() {
        progressBar?.visibility = View.VISIBLE
    }

    override fun onProgress(progress: Int) {
        progressBar?.isIndeterminate = false
        progressBar?.progress = progress
    }

    override fun onFinish() {
        progressBar?.visibility = View.GONE
    }
}
