package one.phobos.omnichan.views

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckBox
import android.widget.Checkable
import android.widget.FrameLayout
import android.widget.ImageView

import one.phobos.omnichan.R

/**
 * Root of a download grid cell (grid_adapter_layout): the image `gridImage` and the CheckBox
 * `imageCheckBox`, which always shows the cell's checked state.
 */
class CheckableFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        FrameLayout(context, attrs), Checkable {

    private var checked = false

    fun getImageView(): ImageView = findViewById(R.id.gridImage)

    override fun setChecked(checked: Boolean) {
        this.checked = checked
        findViewById<CheckBox>(R.id.imageCheckBox)?.isChecked = checked
    }

    override fun isChecked(): Boolean = checked

    override fun toggle() {
        setChecked(!checked)
    }
}
