/*
 * Shows a grid of downloadable photos so the user can pick some, then passes the picked ones to
 * ImageDownloadService. onCreate loads photos from the cache and replaces them with the
 * "photoInfo" intent extra when that extra is present. It keeps only downloadable photos, wraps
 * each as a DownloadImage that starts selected, and shows them in a four-column grid. Subclasses
 * supply the RecyclerView and any extra view setup. The download action checks write-storage
 * permission, confirms the selected count, then starts the service and closes. PageRange events on
 * the default EventBus update the subtitle while the activity is started.
 */
package one.phobos.omnichan.activities

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import one.phobos.omnichan.ImageDownloadService
import one.phobos.omnichan.R
import one.phobos.omnichan.adapter.ImageGridAdapter
import one.phobos.omnichan.cache.getCache
import one.phobos.omnichan.event.PageRange
import one.phobos.omnichan.models.DownloadImage
import one.phobos.omnichan.models.PhotoInfo
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.alert
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.startService
import org.jetbrains.anko.dip

abstract class BaseDownloadGalleryActivity : ThemedActivity(), AnkoLogger {
    private var recyclerView: RecyclerView? = null
    private var photos: List<PhotoInfo> = emptyList()
    /**
     * Built in onCreate, and the same list goes to the adapter; the confirmation count and
     * startDownload read each item's selected flag from it.
     */
    private var downloadImages: List<DownloadImage> = emptyList()
    /**
     * Sent with the permission request so onRequestPermissionsResult can recognise its answer.
     */
    private val requestCode = 111

    abstract fun initViews()

    abstract fun createRecyclerView(): RecyclerView

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(one.phobos.omnichan.pro.R.menu.activity_download_menu, menu)

        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // A result with any other request code is ignored.
        when (requestCode) {
            this.requestCode -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // After a grant, this shows the same confirmation as the downloadAll path when
                    // permission is already held.
                    this.alert {
                        message = "${downloadImages.filter{it.selected}.size} ${getString(R.string.n_files_fill_download_to)}"
                        positiveButton(android.R.string.ok) {
                            startDownload()
                            finish()
                        }
                        negativeButton(android.R.string.cancel) { /* do nothing */ }
                    }.show()
                } else {
                    this.alert(getString(R.string.need_write_permission)) {
                        negativeButton("Close") {  }
                    }.show()
                }
                return
            }
        }
    }

    private fun startDownload() {
        // Holds the photo URL of each selected image in list order; with nothing selected, the
        // service is still started with an empty list.
        val photoUrls =
            downloadImages.filter{ img -> img.selected }.map { img -> img.photo } as ArrayList
        startService<ImageDownloadService>(
            "imageUrls" to photoUrls
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.selectAll -> {
                // The adapter set in onCreate must be an ImageGridAdapter for this cast.
                val adapter = recyclerView?.adapter as ImageGridAdapter
                adapter.toggleSelectAll()
                true
            }
            R.id.downloadAll -> {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // requestPermissions is only called on M and above; the user's answer arrives
                    // in onRequestPermissionsResult.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            requestCode)
                    }
                } else this.alert{
                    message = "${downloadImages.filter{it.selected}.size} ${getString(R.string.n_files_fill_download_to)}"
                    positiveButton(android.R.string.ok) {
                        startDownload()
                        finish()
                    }
                    negativeButton(android.R.string.cancel) { /* do nothing */ }
                }.show()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // These cached photos are used only when the intent has no "photoInfo" extra.
        photos = getCache(this).getPhotos()

        super.onCreate(savedInstanceState)

        setContentView(one.phobos.omnichan.pro.R.layout.activity_download_gallery)

        window.decorView.setBackgroundColor(Color.BLACK)

        // The subclass view is created after setContentView, and initViews runs after it.
        recyclerView = createRecyclerView()

        initViews()

        if (intent.hasExtra("photoInfo")) {
            photos = intent.getParcelableArrayListExtra("photoInfo")
        }
        // Non-downloadable photos are dropped, and every remaining item starts selected.
        downloadImages = photos.filter{ photo ->  photo.downloadable }
            .map{ photo -> DownloadImage(photo.thumbnailUrl, photo.photoUrl, true) }

        val dpSpanCount = 4
        val widthPx = resources.displayMetrics.widthPixels.toFloat()
        // Each cell is a quarter of the screen width in dp. For example, 1080 px at density 3.0
        // gives 360 dp / 4 = 90 dp, and dip(90) turns that back into 270 px for the adapter.
        val widthDp = (widthPx / resources.displayMetrics.density / dpSpanCount).toInt()
        recyclerView?.layoutManager = GridLayoutManager(this, dpSpanCount)
        recyclerView?.adapter = ImageGridAdapter(
            downloadImages,
            dip(widthDp)
        )

        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        this.supportActionBar?.title = getString(R.string.select_images)
        // Every item starts selected, so 12 downloadable photos give the subtitle "12/12".
        this.supportActionBar?.subtitle = "${downloadImages.size}/${downloadImages.size}"
    }

    @Subscribe
    fun onImageSelectEvent(pageRange: PageRange) {
        // Later subtitles come from the event's start and end values, not from downloadImages.
        this.supportActionBar?.subtitle = "${pageRange.start}/${pageRange.end}"
    }

    override fun onStart() {
        super.onStart()
        // The subscription lasts only from onStart to onStop, so events posted while the activity
        // is stopped do not update the subtitle.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }
}
