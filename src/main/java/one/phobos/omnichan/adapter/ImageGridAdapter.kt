package one.phobos.omnichan.adapter

import android.graphics.Bitmap
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.ViewTarget
import one.phobos.omnichan.event.PageRange
import one.phobos.omnichan.models.DownloadImage
import one.phobos.omnichan.pro.R
import one.phobos.omnichan.views.CheckableFrameLayout
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.AnkoLogger

/**
 * Adapter for images
 *
 * @param columns Width and height of each grid cell
 * @param images Images to display
 */
open class ImageGridAdapter(private var images: List<DownloadImage>,
                            private val columns: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), AnkoLogger {

    /** List of images */
    fun getImages(): List<DownloadImage> {
        return images
    }

    /** Width and height of each grid cell */
    fun getColumns(): Int {
        // This value is used both as the Glide override size and as the cell's layout width and
        // height.
        return columns
    }

    /** Selection count */
    fun getSelectedCount(): Int {
        return images.count { it.getSelected() }
    }

    /** Select all and deselect all */
    fun toggleSelectAll() {
        // Selects all unless everything is already selected, otherwise clears all. An empty list
        // takes the clear branch and posts PageRange(0, 0).
        if (itemCount != getSelectedCount()) {
            for (image in images) {
                image.setSelected(true)
            }
            // PageRange carries the selected count, then the total.
            EventBus.getDefault().post(PageRange(itemCount, itemCount))
        } else {
            for (image in images) {
                image.setSelected(false)
            }
            EventBus.getDefault().post(PageRange(0, itemCount))
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.grid_adapter_layout, parent, false)
        return ImageViewHolder(v)
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates ImageViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ImageViewHolder).bindImage(images[position])
    }

    override fun getItemCount(): Int {
        return images.size
    }

    /**
     * Holds a certain image
     *
     * @param itemView View to hold
     */
    inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener, AnkoLogger {

        /**
         * Binds a certain image to the viewholder
         *
         * @param image Image to bind
         */
        fun bindImage(image: DownloadImage): ViewTarget<ImageView, Bitmap> {
            val view = itemView as CheckableFrameLayout
            // Holders are reused, so the checked state is reset from the model on every bind.
            view.setChecked(image.getSelected())

            val imageView = view.getImageView()

            // custom options for resizing
            val options = RequestOptions.centerCropTransform()
                    .override(columns, columns)
            // The load runs asynchronously, and the returned target lets a caller track or cancel
            // it.
            return Glide
                    .with(view.context)
                    .asBitmap()
                    .apply(options)
                    .load(image.getThumbnail())
                    // don't wait for loading
                    .into(imageView)
        }

        init {
            itemView.apply {
                setOnClickListener(this@ImageViewHolder)
                findViewById<CheckBox>(R.id.imageCheckBox).setOnClickListener((this@ImageViewHolder))
                // Every cell is a fixed square of columns by columns.
                layoutParams = FrameLayout.LayoutParams(columns, columns)
            }
        }

        override fun onClick(view: View) {
            // A cell without a position yet (its data is being refreshed) ignores the tap.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            // The model is toggled first, then the view is toggled to match. The checkbox's
            // grandparent is taken to be the cell frame.
            images[adapterPosition].toggle()
            when (view) { // either the frame itself or its checkbox was clicked
                is CheckableFrameLayout -> view.toggle()
                is CheckBox -> (view.parent.parent as CheckableFrameLayout).toggle()

            }
            // The count is recomputed over all images on each click.
            EventBus.getDefault().post(PageRange(getSelectedCount(), itemCount))
        }
    }
}
