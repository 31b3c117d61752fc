/*
 * Shows a swipeable full-screen gallery of a photo list, with one pager fragment per item chosen
 * by the item's type. The list comes from the launching intent's "photoInfo" extra, or from the
 * cache when that extra is absent. onCreate picks the starting page, and the page listener keeps
 * currentPosition, the action bar title and subtitle, and a swipe broadcast to the catalog or
 * thread screen in step. Every menu action works on photoList[currentPosition]. Save and share
 * first need write-storage permission, so a missing grant routes through
 * onRequestPermissionsResult before launchImageAction downloads the file, copies it and toasts or
 * shares it.
 */
package one.phobos.omnichan.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.Toast

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import one.phobos.omnichan.ImageActionHandler
import one.phobos.omnichan.UrlLauncher
import one.phobos.omnichan.addboard.ImageFragment
import one.phobos.omnichan.addboard.MediaFragment
import one.phobos.omnichan.addboard.SingleImageFragment
import one.phobos.omnichan.addboard.VideoFragment
import one.phobos.omnichan.addboard.ViewCacheFragment
import one.phobos.omnichan.cache.getCache
import one.phobos.omnichan.image.GlideImageLoader
import one.phobos.omnichan.models.PhotoInfo
import one.phobos.omnichan.pro.BuildConfig
import one.phobos.omnichan.pro.R
import one.phobos.omnichan.views.HackyViewPager

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.alert
import org.jetbrains.anko.coroutines.experimental.bg
import org.jetbrains.anko.startActivity

import com.bumptech.glide.Glide
import com.github.piasy.biv.BigImageViewer

class ViewPagerActivity : AppCompatActivity(), AnkoLogger {

    /**
     * Replaced once in onCreate and only read afterwards; pager positions and currentPosition
     * index into it, so they must stay below its size.
     */
    private var photoList = listOf<PhotoInfo>()
    /**
     * Index of the page on screen, written in onCreate and onPageSelected and read by the menu
     * actions and by launchImageAction's background block.
     */
    private var currentPosition: Int = 0
    /**
     * True only when the list came from the intent extra; downloadAll then forwards the list to
     * DownloadGalleryActivity instead of starting it with no extras.
     */
    private var hasPhotoInfoExtra = false
    /**
     * Taken from the "isCatalog" extra (default true) and used only to pick the broadcast action
     * in sendSwipeBroadcast.
     */
    private var isCatalog = true
    /**
     * Loaded from the "image_scroll_preference" setting in onCreate; when false, page changes send
     * no swipe broadcast.
     */
    var imageScrollEnabled = true
        private set
    /**
     * These codes are matched in onRequestPermissionsResult: a grant for the first saves the image,
     * for the second saves and shares it. Other request codes are ignored there.
     */
    private val storagePermissionRequestCode = Activity.RESULT_FIRST_USER + 110
    private val storageSharePermissionRequestCode = storagePermissionRequestCode + 1

    /**
     * Both menu resources are inflated into the same menu, so their items appear together;
     * returning true makes the menu show.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_gallery_menu, menu)
        menuInflater.inflate(R.menu.reverse_image_menu, menu)
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        when (requestCode) {
            // Only the first result is checked because each request asks for a single permission;
            // an empty array (a cancelled request) is treated as a denial.
            storagePermissionRequestCode, storageSharePermissionRequestCode -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Saving image", Toast.LENGTH_SHORT).show()
                // The request code, not the grant, decides whether the saved file is also shared.
                launchImageAction(share = requestCode == storageSharePermissionRequestCode)
            } else {
                alert("Sorry, you can't save images unless you grant this app permission to write to storage") {
                    negativeButton("Close") { }
                }.show()
            }
            else -> {
                // Ignore all other requests.
            }
        }
    }

    /**
     * The position sent is the item's galleryPosition, not the pager index, and the receiver is
     * chosen only by the action string.
     */
    private fun sendSwipeBroadcast(position: Int) {

        // Let the catalog or thread screen scroll to the same position
        if (isCatalog) {
            val intent = Intent("gallery-swipe-event-catalog")
            intent.putExtra("position", position)
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        } else {
            val intent = Intent("gallery-swipe-event-thread")
            intent.putExtra("position", position)
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }
    }


    @Suppress("TooGenericExceptionCaught")
    fun launchImageAction(share: Boolean = false) = GlobalScope.async(Dispatchers.Main) {
        val deferred = bg {
            try {
                val preferences = PreferenceManager.getDefaultSharedPreferences(this@ViewPagerActivity)
                val defaultPath = "${Environment.getExternalStorageDirectory().absolutePath}/Omnichan"
                // The "save_directory" preference wins over the default of an Omnichan folder
                // under external storage.
                val directory = preferences.getString("save_directory", defaultPath)
                val path = File(directory)
                if (!path.exists()) {
                    // mkdirs also creates any missing parent directories.
                    path.mkdirs()
                }

                // download a file from a URL using Glide
                val glideFuture = Glide.with(this@ViewPagerActivity)
                        .download(photoList[currentPosition].photoUrl)
                        .submit()

                // get() blocks this background thread until Glide has the file; a download failure
                // throws here and ends in the catch, with no file written.
                val file = glideFuture.get()
                var locationFile = File("$directory/${photoList[currentPosition].prettyName}")

                // Check if the file already exists
                var version = 1
                // Picks a free name by counting up: if "a.jpg" exists it tries "a(1).jpg", then
                // "a(2).jpg", and so on until one is missing.
                while (locationFile.exists()) {
                    val prettyName = photoList[currentPosition].prettyName
                    // The text after the last dot; for a name with no dot this is the whole name,
                    // which is why that case is handled separately.
                    val fileSuffix = prettyName.split(".").last()
                    // A name without a dot gets the number at its end: "cat" becomes "cat(1)".
                    val fileNameNoSuffix = if ("." in prettyName) prettyName.replace(".$fileSuffix", "($version).$fileSuffix") else "$prettyName($version)"
                    locationFile = File("$directory/$fileNameNoSuffix")
                    version++
                }

                // This copies Glide's file into the save directory. The Glide file itself is left
                // in place.
                // use closes both channels, also when opening the input or the copy fails.
                FileOutputStream(locationFile).channel.use { oc ->
                    FileInputStream(file).channel.use { ic -> oc.transferFrom(ic, 0, ic.size()) }
                }

                // Asks the media scanner to index the new file so it shows up in other gallery
                // apps.
                MediaScannerConnection.scanFile(this@ViewPagerActivity, arrayOf(locationFile.path), null, null)

                Pair(true, locationFile)
            } catch (e: Exception) {
                error(e)
                e.printStackTrace()
                // The empty string is never read, since the main-thread branch checks first before
                // using second.
                Pair(false, "")
            }
        }

        val result = deferred.await()
        if (!result.first) {
            Toast.makeText(this@ViewPagerActivity, "Image save failed", Toast.LENGTH_SHORT).show()
        } else {
            // Safe to cast only here, where first is true and second is the File built in the try
            // block.
            val file = result.second as File
            if (share) {
                // Build a share intent for the saved file
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                val fileSuffix = file.name.split(".").last()
                // Matching is case-sensitive, so "PNG" or "JPG" fall through to the wildcard type.
                val fileType = when (fileSuffix) {
                    "png" -> "image/png"
                    "jpg" -> "image/jpg"
                    "jpeg" -> "image/jpeg"
                    "gif" -> "image/gif"
                    "bmp" -> "image/bmp"
                    "webm" -> "video/webm"
                    "mp4" -> "video/mp4"
                    else -> "*/*"
                }
                shareIntent.type = fileType
                startActivity(Intent.createChooser(shareIntent, "Share image"))
            } else {
                Toast.makeText(this@ViewPagerActivity, "Image saved as ${file.name}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * In the free flavor the ad view cache is released whenever the activity is destroyed, whether
     * or not onCreate initialized it.
     */
    override fun onDestroy() {
        if (BuildConfig.FLAVOR == "free") {
            ViewCacheFragment.release()
        }
        super.onDestroy()
    }

    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            // Without the extra, DownloadGalleryActivity gets no list and has to find its photos
            // itself.
            R.id.downloadAll -> {
                if (hasPhotoInfoExtra) {
                    startActivity<DownloadGalleryActivity>("photoInfo" to photoList)
                } else {
                    startActivity<DownloadGalleryActivity>()
                }
                return true
            }
            // Hides the action bar and shows an exit button; tapping it brings the bar back and
            // hides the button again.
            R.id.fullScreen -> {
                this.supportActionBar?.hide()
                findViewById<RelativeLayout>(R.id.fullScreenExitHolder).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.fullScreenExit).setOnClickListener {
                    this.supportActionBar?.show()
                    findViewById<RelativeLayout>(R.id.fullScreenExitHolder).visibility = View.GONE
                }
                return true
            }
            R.id.openImageBrowser -> {
                UrlLauncher.launch(this, Uri.parse(photoList[currentPosition].photoUrl))
                return true
            }
            R.id.saveImage -> {
                // Below Android M no runtime request is made, so a missing grant makes the tap do
                // nothing beyond consuming the event.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), storagePermissionRequestCode)
                    }
                } else {
                    Toast.makeText(this, "Saving image", Toast.LENGTH_SHORT).show()
                    launchImageAction(share = false)
                }
                return true
            }
            R.id.shareImage -> {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), storageSharePermissionRequestCode)
                    }
                } else {
                    Toast.makeText(this, "Saving image in order to share", Toast.LENGTH_SHORT).show()
                    launchImageAction(share = true)
                }
                return true
            }
            else -> {
                // Any other item in the imageGroup group is passed to ImageActionHandler together
                // with the current photo's URL.
                if (item.groupId == R.id.imageGroup) {
                    ImageActionHandler.handleImageAction(this, item.itemId, photoList[currentPosition].photoUrl)
                    return true
                }
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * The theme is applied before super.onCreate and setContentView so the inflated layout picks
     * up the chosen style.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        photoList = if (intent.hasExtra("photoInfo")) {
            hasPhotoInfoExtra = true
            intent.getParcelableArrayListExtra<PhotoInfo>("photoInfo")
        } else {
            // Used when no list was passed in, so the pager shows whatever the cache holds.
            getCache(this).getPhotos()
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        when (prefs.getString("theme_choice", "Default")) {
            "Tomorrow", "AMOLED" -> this.theme.applyStyle(R.style.TransparentFloatingActivityDark, true)
            else -> this.theme.applyStyle(R.style.TransparentFloatingActivity, true)
        }
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        super.onCreate(savedInstanceState)

        // Set up before setContentView so the image viewers in the fragments load through Glide.
        BigImageViewer.initialize(GlideImageLoader.create(applicationContext))
        setContentView(R.layout.activity_view_pager)

        val viewPager = findViewById<HackyViewPager>(R.id.view_pager)

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        imageScrollEnabled = preferences.getBoolean("image_scroll_preference", true)

        val scrollFileName = intent.getStringExtra("filename")
        var scrollPosition = 0
        isCatalog = intent.getBooleanExtra("isCatalog", true)

        // Stops at the first item whose thumbnailUrl equals the "filename" extra; with no match or
        // no extra the gallery opens at index 0.
        for (i in 0 until photoList.size) {

            val photoInfo = photoList[i]

            if (photoInfo.thumbnailUrl == scrollFileName) {
                scrollPosition = i
                break
            }
        }

        viewPager.adapter = GalleryPagerAdapter(supportFragmentManager)
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val isAdFree = sharedPreferences.getBoolean("is_ad_free", false)
        // The ad view cache is set up only in the free flavor when the "is_ad_free" flag is not
        // set.
        if (BuildConfig.FLAVOR == "free" && !isAdFree) {
            ViewCacheFragment.initialize(this)
        }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                supportActionBar?.title = photoList[position].prettyName
                supportActionBar?.subtitle = "${position + 1}/${photoList.size}"
                currentPosition = position
                // Ad pages send no broadcast, so the list screen scrolls only for real items.
                if (imageScrollEnabled && photoList[position].type != PhotoInfo.AD) {
                    sendSwipeBroadcast(photoList[position].galleryPosition)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Requires a non-empty photoList, because index 0 would otherwise throw here.
        supportActionBar?.title = photoList[scrollPosition].prettyName
        supportActionBar?.subtitle = "${scrollPosition + 1}/${photoList.size}"
        // Setting the item to 0 does not fire onPageSelected, so the title, subtitle and
        // currentPosition are also set directly above and below.
        viewPager.currentItem = scrollPosition
        currentPosition = scrollPosition
    }

    /**
     * A state adapter keeps only saved state for off-screen pages and builds fragments again
     * through getItem; the page count follows photoList.
     */
    inner class GalleryPagerAdapter(fm: FragmentManager) : android.support.v4.app.FragmentStatePagerAdapter(fm) {

        override fun getCount(): Int {
            return photoList.size
        }

        override fun getItemPosition(obj: Any): Int {
            return super.getItemPosition(obj)
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            super.destroyItem(container, position, obj)
        }

        /**
         * AD items get a fragment with no photo data; unknown types fall back to the same fragment
         * as PHOTO.
         */
        override fun getItem(position: Int): Fragment {
            val type = photoList[position].type
            return when (type) {
                PhotoInfo.PHOTO -> SingleImageFragment.newInstance(photoList[position])
                PhotoInfo.GIF -> ImageFragment.newInstance(photoList[position])
                PhotoInfo.AD -> ViewCacheFragment.newInstance()
                PhotoInfo.WEBM -> VideoFragment.newInstance(photoList[position])
                PhotoInfo.EMBED -> MediaFragment.newInstance(photoList[position])
                else -> SingleImageFragment.newInstance(photoList[position])
            }
        }
    }
}
