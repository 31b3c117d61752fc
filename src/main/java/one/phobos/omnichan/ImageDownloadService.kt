/*
 * Downloads a batch of image URLs passed in an intent's "imageUrls" string list, copies each file
 * from Glide's download cache into a save directory, and shows progress in an ongoing
 * notification. onCreate prepares the notification builder, onStartCommand adds each batch's size
 * to totalCount, and onHandleIntent runs downloadImage for each URL on the worker thread. It then
 * cancels the notification and hands the saved paths to the media scanner. The two counters live
 * as long as the service instance, so progress covers every batch queued meanwhile.
 */
package one.phobos.omnichan

import android.app.IntentService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.preference.PreferenceManager
import android.support.v4.app.NotificationCompat
import com.bumptech.glide.Glide
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.verbose

class ImageDownloadService : IntentService("ImageDownloadService"), AnkoLogger {
    /**
     * Neither counter is reset, so a second batch of 5 queued while a batch of 3 runs makes the
     * bar read, say, 2/8 rather than restart.
     */
    private var totalCount = 0
    private var downloadedCount = 0
    private var notificationManager: NotificationManager? = null
    private var notificationBuilder: NotificationCompat.Builder? = null

    override fun onCreate() {
        super.onCreate()
        val notificationIcon = when {
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP -> R.drawable.ic_omnichan_1
            else -> R.drawable.ic_notification_icon
        }
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // On Android O and later a notification needs a channel to be shown; creating a channel
        // whose id already exists changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "image_download_channel"
            val channelName = "Image download status"
            val notificationChan = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
            notificationChan.description = "Shows download status when you're downloading multiple images"
            notificationManager?.createNotificationChannel(notificationChan)
            notificationBuilder = NotificationCompat.Builder(this, channelId)
        } else {
            notificationBuilder = NotificationCompat.Builder(this)
        }
        notificationBuilder?.setContentTitle(getString(R.string.downloading_images))?.setContentText(getString(R.string.downloading))
                ?.setSmallIcon(notificationIcon)?.setColor(resources.getColor(one.phobos.omnichan.pro.R.color.colorPrimary))?.setOngoing(true)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Counting here rather than in onHandleIntent makes the total include batches still
        // waiting in the queue; a missing extra adds 0.
        totalCount += intent?.getStringArrayListExtra("imageUrls")?.size ?: 0
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onHandleIntent(intent: Intent?) {
        val imageUrls = intent?.getStringArrayListExtra("imageUrls")
        // downloadImage returns an empty string on failure, so this keeps only paths that were
        // written; a missing extra leaves savedImages null.
        val savedImages = imageUrls?.map { downloadImage(it) }?.filter { it != "" }
        // Id 1 matches the notify call in downloadImage, and the notification is ongoing, so the
        // user cannot swipe it away.
        notificationManager?.cancel(1)
        MediaScannerConnection.scanFile(applicationContext, savedImages?.toTypedArray(), null, null)
    }

    /**
     * Runs on the IntentService worker thread, where the blocking Glide call is allowed; returns
     * the saved file's path, or an empty string when any step throws.
     */
    fun downloadImage(imageUrl: String): String {
        try {
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
            val defaultSaveDirectory = Environment.getExternalStorageDirectory().absolutePath + "/Omnichan"
            // The "save_directory" preference wins; without it files go to an "Omnichan" folder at
            // the external storage root.
            val saveDirectory = sharedPrefs.getString("save_directory", defaultSaveDirectory)
            val directoryObj = File(saveDirectory)
            if (!directoryObj.exists()) {
                directoryObj.mkdirs()
            }

            // get() blocks until Glide has the image in its cache and returns that cached File.
            val cachePath = Glide.with(this).download(imageUrl).submit().get()
            // The saved name is the URL's last path segment, for example ".../1234.jpg" gives
            // "1234.jpg".
            var imagePath = File("$saveDirectory/${imageUrl.split("/").last()}")
            var i = 1
            // This avoids overwriting an existing file by numbering the name: "a.jpg" becomes
            // "a(1).jpg", then "a(2).jpg", and so on. A name without a dot gets the number at its
            // end: "a" becomes "a(1)".
            while (imagePath.exists()) {
                val imageOriginalName = imageUrl.split("/").last()
                val extSection = imageOriginalName.split(".").last()
                val imageName = if ("." in imageOriginalName) imageOriginalName.replace(".$extSection", "($i).$extSection") else "$imageOriginalName($i)"
                imagePath = File("$saveDirectory/$imageName")
                i++
            }
            // use closes both channels, also when the transfer throws.
            FileOutputStream(imagePath).channel.use { destination ->
                FileInputStream(cachePath).channel.use { cacheChannel -> destination.transferFrom(cacheChannel, 0, cacheChannel.size()) }
            }
            // After the second of four downloads the bar shows progress 2 of 4 and the text "2/4".
            downloadedCount++
            notificationBuilder?.setProgress(totalCount, downloadedCount, false)?.setContentText("$downloadedCount/$totalCount")
            notificationManager?.notify(1, notificationBuilder?.build())
            return imagePath.path

        } catch (e: Exception) {
            verbose(e)
            e.printStackTrace()
            return ""
        }
    }
}
