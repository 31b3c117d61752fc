/*
 * Runs the screen for writing a reply or a new thread. onCreate reads the thread, board, chan and
 * prefill text from the intent, restores the saved draft and name, and picks a ChanClient by chan
 * title. Submitting builds a NewPost from the fields and either posts it at once or first shows a
 * captcha fragment. Progress and results come back as ThreadRequest events, and solved captchas as
 * TokenHolder events, over EventBus, which only delivers between onStart and onStop. pendingPost
 * holds the post waiting for a token. On success the screen returns the new post id and closes;
 * otherwise onStop keeps the draft.
 */
package one.phobos.omnichan.activities

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v4.content.ContextCompat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import one.phobos.omnichan.R
import one.phobos.omnichan.UrlLauncher
import one.phobos.omnichan.addboard.CaptchaFragment
import one.phobos.omnichan.addboard.EightChanCaptchaFragment
import one.phobos.omnichan.api.ChanApi
import one.phobos.omnichan.api.ChanApiFactory
import one.phobos.omnichan.api.ChanClient
import one.phobos.omnichan.api.EightChan
import one.phobos.omnichan.cache.getCache
import one.phobos.omnichan.event.ThreadRequest
import one.phobos.omnichan.event.TokenHolder
import one.phobos.omnichan.models.NewPost

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.alert
import org.jetbrains.anko.dip
import org.jetbrains.anko.progressDialog
import org.jetbrains.anko.verbose

/**
 * AnkoLogger supplies the verbose() call used when a menu item is clicked.
 */
class PostActivity: ThemedActivity(), org.jetbrains.anko.AnkoLogger {

    /**
     * IMAGE_REQUEST_CODE is matched in onActivityResult. The two mode values are compared with the
     * intent's "replyMode" extra, which defaults to 0.
     */
    companion object {
        val IMAGE_REQUEST_CODE = 111
        private const val COMMENT_LIMIT = 500
        /**
         * NEW_THREAD_MODE only changes the title. REPLY_MODE only hides the subject field. Any
         * other value, including the default 0, gives the reply title with the subject shown.
         */
        val NEW_THREAD_MODE = 8833
        val REPLY_MODE = 8844
    }

    /**
     * Created when a post starts, either from the menu or from a captcha token, and then updated
     * by ThreadRequest events.
     */
    var progressDialog: ProgressDialog? = null
    /**
     * The post that a captcha flow will send; onCaptchaEvent uses it with !!, so it must be set
     * before a TokenHolder event arrives.
     */
    var pendingPost: NewPost? = null
    /**
     * Set once a post succeeds, so that onStop does not save the sent comment again as a draft.
     */
    private var posted = false
    /**
     * Rebuilt from the fields on each submit; the retry paths for the "IP" and "verification"
     * errors reuse it.
     */
    var currentPost: NewPost? = null
    var chanApi: ChanClient? = null
    val permissionRequestCode = 121
    /**
     * Empty when the intent has no thread; together with chan and board it keys the saved draft.
     */
    private var threadId = ""
    /**
     * Replaced in onCreate by the client's pageCount; it caps the number of attachments.
     */
    private var maxImages = 1
    private var board = ""
    private var chan = ""
    private var prefillText = ""
    private var draft = ""
    /**
     * Non-null only if a name was cached when the screen opened; onStop uses this to decide
     * whether an emptied name field deletes the cache.
     */
    private var cachedName: String? = null
    /**
     * Sent only for 4chan /pol/ posts; it holds the value from troll_flags, not the display name.
     */
    var flagValue = "0"
    /**
     * Cached copies of picked files, in pick order; thumbnail i sits at child i + 2 of
     * photoButtons.
     */
    val attachments = mutableListOf<ImageData>()
    /**
     * Submit time minus this goes into NewPost as time, e.g. submitting 45 seconds after opening
     * gives 45000.
     */
    private val startTime = System.currentTimeMillis()

    /**
     * Called when a captcha is solved. The dialog is built on the UI thread, while makePost runs
     * on the event's thread without waiting for it. attachments.toList() hands over a copy of the
     * list.
     */
    @Subscribe
    fun onCaptchaEvent(event: TokenHolder) {
        runOnUiThread {
            progressDialog = progressDialog(getString(R.string.Posting), null, null)
            progressDialog!!.show()
        }

        chanApi?.makePost(pendingPost!!, token = event.token, imageFiles = attachments.toList())
    }

    /**
     * Code 101 means the post finished: an empty error is success, and any other text names the
     * failure. Code 100 means the server has the upload; every code also sets the dialog's
     * progress.
     */
    @Subscribe
    fun onMessageEvent(event: ThreadRequest){
        if (event.code == 101){
            if (event.error != ""){
                // Error posting
                if (event.error == "IP")  {
                    runOnUiThread {
                        progressDialog?.dismiss()
                        alert {
                            message = "Error: This pass is in use by another IP.\n\n" +
                                    "This can happen when you post on one wifi network, then try to post on another soon after. " +
                                    "Blame Hiro/Moot. This error will go away in ~30 minutes, or when you switch back to the other IP. " +
                                    "Until then you'll need to solve a CAPTCHA."
                            negativeButton(android.R.string.cancel) {}
                            positiveButton("Load CAPTCHA") {
                                pendingPost = currentPost // Try again
                                val captcha = CaptchaFragment.createFragment(currentPost!!, chanApi!!)
                                fragmentManager.beginTransaction()
                                    .add(captcha, "PostReply").commit()
                            }
                        }.show()
                    }
                } else {
                    runOnUiThread {
                        // For "captcha" only the external page is opened; the post is not sent
                        // again from here.
                        if (event.error == "captcha"){
                            progressDialog?.dismiss()
                            UrlLauncher.launch(this,
                                    Uri.parse("https://8ch.net/dnsbls_bypass.php"))
                        } else if (event.error == "verification"){
                            progressDialog?.dismiss()
                            pendingPost = currentPost // Try again once complete
                            val captcha = EightChanCaptchaFragment.create(
                                    currentPost!!,
                                    chanApi!!)
                            fragmentManager.beginTransaction()
                                    .add(captcha, "PostReply").commit()
                        } else {
                            // Any other error text replaces the dialog message, and the dialog
                            // stays open.
                            progressDialog?.setMessage(event.error)
                        }
                    }
                }

            } else {
                runOnUiThread {
                    progressDialog?.setMessage("Success! Taking you back to the thread")
                }

                // Go back to thread
                val resultIntent = Intent()
                // The caller reads "threadReply". The post is only recorded when the server
                // returned an id, and it is keyed by the thread this screen was opened for.
                resultIntent.putExtra("threadReply", event.threadId)
                if (event.threadId != "") {
                    getCache(this).saveUserPost(chan, board, threadId, event.threadId, event.password)
                }
                setResult(Activity.RESULT_OK, resultIntent)

                // Clear saved stuff now that we've posted
                getCache(this).deleteSavedReply(chan, board, threadId)
                // Must be set before onStop runs, or the draft just deleted above would be written
                // back from the comment field.
                posted = true
                // The message stays up for a second, then the dialog closes and the screen
                // finishes, both on the UI thread.
                Handler(Looper.getMainLooper()).postDelayed({
                    progressDialog?.dismiss()
                    finish()
                }, 1000)
            }
        }

        // Runs for every code, 101 included, on the thread that posted the event.
        progressDialog?.setProgress(event.code)
        if (event.code == 100) {
            runOnUiThread { progressDialog?.setMessage("Waiting for response from server...") }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered only while started, so events posted while the screen is stopped are not seen
        // here.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        // Unregistered first, so that no result event arrives while the draft is being written.
        EventBus.getDefault().unregister(this)

        // Save draft to local storage
        if (findViewById<TextInputEditText>(R.id.nameField).text!!.isNotEmpty()) {
            getCache(this).saveName(
                    chan, board, findViewById<TextInputEditText>(R.id.nameField).text.toString())
        } else if (cachedName != null){
            // User deleted the name, so stop caching
            getCache(this).deleteSavedName(chan, board)
        }
        // The draft is saved per chan, board and thread; an empty comment deletes any stored
        // draft.
        if (!posted) {
            // Don't save drafts if we've successfully posted
            if (findViewById<TextInputEditText>(R.id.commentText).text!!.isNotEmpty()) {
                getCache(this).saveReply(chan, board, threadId,
                        findViewById<TextInputEditText>(R.id.commentText).text.toString())
            } else {
                getCache(this).deleteSavedReply(chan, board, threadId)
            }
        }
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(one.phobos.omnichan.pro.R.menu.activity_post_menu, menu)
        // Returning true shows the menu with its submit item.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Handle clicks on the menu button here
        verbose("Clicked on ${item?.itemId}")
        when (item?.itemId) {
            // Builds currentPost from the fields, hides the keyboard, then picks how to post by
            // checking which client object chanApi is.
            R.id.submitPostButton -> {
                val postingTime = System.currentTimeMillis() - startTime
                // Only 4chan /pol/ sends a flag; every other board uses NewPost's default flag.
                if (chan == "4chan" && board == "/pol/") {
                    // Post with flag
                    currentPost = NewPost(
                            threadId,
                            findViewById<TextInputEditText>(R.id.nameField).text.toString(),
                            findViewById<TextInputEditText>(R.id.subjectField).text.toString(),
                            findViewById<TextInputEditText>(R.id.optionsField).text.toString(),
                            findViewById<TextInputEditText>(R.id.commentText).text.toString(),
                            board, flag=flagValue, time=postingTime)
                } else {
                    // Normal post
                    currentPost = NewPost(
                            threadId,
                            findViewById<TextInputEditText>(R.id.nameField).text.toString(),
                            findViewById<TextInputEditText>(R.id.subjectField).text.toString(),
                            findViewById<TextInputEditText>(R.id.optionsField).text.toString(),
                            findViewById<TextInputEditText>(R.id.commentText).text.toString(),
                            board, time=postingTime)
                }

                // Hide keyboard
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(currentFocus.windowToken, 0)

                // 8chan is posted at once with an empty captcha string. pendingPost is set so that
                // a later token event can send the same post.
                if (chanApi === EightChan) {
                    // 8chan
                    val twister = ""
                    pendingPost = currentPost
                    chanApi?.makePost(currentPost!!, twister, imageFiles=attachments.toList())
                    progressDialog = progressDialog("Posting", null, null)
                    progressDialog!!.show()
                } else {
                    // For 4chan without a stored "4chan_token", the captcha fragment is added and
                    // the post waits for its TokenHolder event. No dialog is shown yet, because
                    // onCaptchaEvent creates it.
                    if (chanApi === ChanApi){
                        // Without a saved token, a captcha has to be solved first
                        val token = PreferenceManager.getDefaultSharedPreferences(this)
                                .getString("4chan_token", "")
                        if (token == "") {
                            pendingPost = currentPost
                            val captcha = CaptchaFragment.createFragment(currentPost!!, chanApi!!)
                            fragmentManager.beginTransaction().add(captcha, "PostReply").commit()
                            return true
                        }
                    }

                    // Post with the saved token, if any
                    val token = PreferenceManager.getDefaultSharedPreferences(this)
                            .getString("4chan_token", "")
                    // Reached by 4chan with a stored token and by the other clients, which get the
                    // stored token or an empty string.
                    chanApi?.makePost(currentPost!!, token, imageFiles = attachments.toList())
                    progressDialog = progressDialog("Posting", null, null)
                    progressDialog!!.show()
                }
                return true
            }

            // The home arrow behaves like back; onStop still saves the draft and name.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                                   permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // If access is granted, clicking the image button again opens the chooser that the
            // missing permission blocked. If it is denied, an alert explains why images can't be
            // added. Other request codes are ignored.
            permissionRequestCode -> {
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // re-run a click event on image button
                    findViewById<Button>(R.id.imageButton).performClick()

                } else {
                    alert("Sorry, you can't upload images unless you grant this app permission to read storage") {
                        negativeButton("Close"){}
                    }.show()
                }
                return
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(one.phobos.omnichan.pro.R.layout.activity_post)


        // The background comes from "background_color", with opaque white as the default.
        var postFrame = findViewById(R.id.postFrame) as LinearLayout
        postFrame.setBackgroundColor(
                PreferenceManager.getDefaultSharedPreferences(this).getInt("background_color", 0xFFFFFFFF.toInt())
        )

        // Determine if this is a reply or a new thread
        val replyMode = intent.getIntExtra("replyMode", 0)

        supportActionBar?.title = getString(
                if (replyMode == NEW_THREAD_MODE) R.string.start_new_thread
                else R.string.post_a_reply
        )

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // On API 21 and above the button icons come from theme attributes; each TypedArray is
        // recycled after its drawable is read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // set drawable icons programatically
            val postAttrs = obtainStyledAttributes(null, intArrayOf(one.phobos.omnichan.pro.R.attr.image_icon))
            val clearAttrs = obtainStyledAttributes(null, intArrayOf(one.phobos.omnichan.pro.R.attr.clear_image_icon))
            findViewById<Button>(R.id.imageButton).setCompoundDrawablesWithIntrinsicBounds(postAttrs.getDrawable(0), null, null, null)
            findViewById<Button>(R.id.clearButton).setCompoundDrawablesWithIntrinsicBounds(clearAttrs.getDrawable(0), null, null, null)

            postAttrs.recycle()
            clearAttrs.recycle()

        } else {
            // Pre-lollipop we need to set this the old-fashioned way
            findViewById<Button>(R.id.imageButton).textAlignment = View.TEXT_ALIGNMENT_CENTER
            findViewById<Button>(R.id.clearButton).textAlignment = View.TEXT_ALIGNMENT_CENTER
        }
        // Missing extras become empty strings, so the cache keys and comparisons below never see
        // null.
        threadId = intent.getStringExtra("thread") ?: ""
        board = intent.getStringExtra("board") ?: ""
        chan = intent.getStringExtra("chan") ?: ""
        prefillText = intent.getStringExtra("text") ?: ""

        // Initialize the chanAPI
        chanApi = ChanApiFactory.getApiByTitle(chan)

        // Restore any saved draft and name
        draft = getCache(this).getSavedReply(chan, board, threadId)
        // A saved draft goes before the passed text, e.g. draft "abc" and text ">>123" become
        // "abc\n>>123".
        if (draft != ""){
            prefillText = "$draft\n$prefillText"
        }
        cachedName = getCache(this).getSavedName(chan, board)
        // A restored name keeps the "name" hint on the layout instead of "anonymous".
        if (cachedName != null){
            findViewById<TextInputEditText>(R.id.nameField).setText(cachedName)
            findViewById<TextInputLayout>(R.id.nameFieldLayout).hint = getString(R.string.name)
        }

        // Get any cached token credentials
        ChanApi.passUser = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("token_user", "")
        ChanApi.passPin = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("token_pin", "")

        // Add flags to the spinner
        val adapter = ArrayAdapter.createFromResource(this,
                one.phobos.omnichan.pro.R.array.troll_flags_names, android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.flagSpinner).adapter = adapter

        if (prefillText != ""){
            findViewById<TextInputEditText>(R.id.commentText).setText(prefillText)
        }

        // Limit on how many images can be attached
        maxImages = (chanApi as ChanClient).pageCount

        // Hide subject field if it's a reply
        if (replyMode == REPLY_MODE) {
            findViewById<TextInputEditText>(R.id.subjectField).visibility = View.GONE
        }

        // The keyboard is asked to show only if the comment field actually took focus.
        if (findViewById<TextInputEditText>(R.id.commentText).requestFocus()) {
            window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }

        // The saved "flag_value" is turned into a spinner position by finding it in troll_flags,
        // which lines up index by index with troll_flags_names.
        if (chan == "4chan" && board == "/pol/") {
            // Show flag spinner
            findViewById<LinearLayout>(R.id.flagSelectContainer).visibility = View.VISIBLE

            flagValue = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("flag_value", "0")

            val trollFlags = resources.getStringArray(one.phobos.omnichan.pro.R.array.troll_flags)
            val trollFlagsNames = resources.getStringArray(one.phobos.omnichan.pro.R.array.troll_flags_names)

            findViewById<Spinner>(R.id.flagSpinner).setSelection(trollFlags.indexOf(flagValue))
            findViewById<Spinner>(R.id.flagSpinner).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(p0: AdapterView<*>?) {
                    TODO("not implemented")
                }

                // Each pick is saved to "flag_value" for later screens and stored in flagValue for
                // the next submit.
                override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                    // Save last used flag in shared prefs
                    PreferenceManager.getDefaultSharedPreferences(this@PostActivity).edit()
                            .putString("flag_value", trollFlags[position]).apply()

                    flagValue = trollFlags[position]
                }
            }

        }

        // Handle clear button
        findViewById<Button>(R.id.clearButton).setOnClickListener {
            // Clear all the images chosen
            val childCount = findViewById<LinearLayout>(R.id.photoButtons).childCount
            for (i in 2..childCount-1) {
                Glide.with(this).clear(findViewById<LinearLayout>(R.id.photoButtons).getChildAt(i) as ImageView)
            }
            findViewById<LinearLayout>(R.id.photoButtons).
                    removeViewsInLayout(2, findViewById<LinearLayout>(R.id.photoButtons).childCount - 2)

            // Re-enable image upload
            attachments.clear()
            findViewById<Button>(R.id.imageButton).visibility = View.VISIBLE
            findViewById<Button>(R.id.clearButton).visibility = View.GONE
        }

        // Handle upload image button
        findViewById<Button>(R.id.imageButton).setOnClickListener {

            // Without read access on API 23 and above, access is requested and the answer arrives
            // in onRequestPermissionsResult. Below API 23 no request is made here.
            if (ContextCompat.checkSelfPermission(this@PostActivity,
                            READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(arrayOf(READ_EXTERNAL_STORAGE), permissionRequestCode)
                }
            } else {
                // Do the file chooser
                val getImageIntent = Intent(Intent.ACTION_GET_CONTENT,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI)

                // We only want images and openable
                getImageIntent.addCategory(Intent.CATEGORY_OPENABLE)
                getImageIntent.type = "image/* video/*"
                val mimeTypes = arrayOf("image/*", "video/*")
                getImageIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)

                // Checking for a handler first avoids starting an intent that nothing can handle;
                // the toast is shown instead.
                if (getImageIntent.resolveActivity(packageManager) != null) {
                    // We can handle it
                    startActivityForResult(getImageIntent,
                            IMAGE_REQUEST_CODE)
                } else {
                    val tempToast = Toast.makeText(this@PostActivity,
                            "No app found for choosing a photo", Toast.LENGTH_SHORT)
                    tempToast.show()
                }
            }
        }

        // Update the name field's hint when its focus changes
        findViewById<TextInputEditText>(R.id.nameField).setOnFocusChangeListener { view, b ->
            if (!b) {
                if ((view as TextInputEditText).text.isEmpty()) {
                    findViewById<TextInputLayout>(R.id.nameFieldLayout)
                            .hint = getString(R.string.anonymous)
                } else {
                    findViewById<TextInputLayout>(R.id.nameFieldLayout)
                            .hint = getString(R.string.name)
                }
            } else {
                findViewById<TextInputLayout>(R.id.nameFieldLayout)
                        .hint = getString(R.string.name)
            }
            findViewById<TextInputEditText>(R.id.nameField).hint = ""
        }


    }

    /**
     * Handles the picker's result. The thumbnail view is added before the copy and removed again
     * if the copy fails, so thumbnails and attachments stay in step.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null && data.data != null) {

                // Display the image the user selected
                var imageButton = ImageView(this@PostActivity)
                imageButton.setPadding(8, 8, 8, 8)
                findViewById<LinearLayout>(R.id.photoButtons).addView(imageButton)

                // A file that can't be copied is not attached, and the user is told so.
                val im = try {
                    // Any exception from copying, including the name check in copyToCache, ends up
                    // here.
                    copyToCache(applicationContext, data.data)
                } catch (e: Exception) {
                    findViewById<LinearLayout>(R.id.photoButtons).removeView(imageButton)
                    Toast.makeText(this, "Could not attach this file", Toast.LENGTH_SHORT).show()
                    return
                }
                attachments.add(im)

                // The preview loads from the content Uri, not the cached copy, sized to 125dp.
                Glide.with(this).load(data.data)
                        .apply(RequestOptions().override(dip(125)))
                        .into(imageButton)

                // Subtracting the two fixed children counts the thumbnails; for example, with
                // maxImages 1, one pick gives 3 − 2 = 1, which hides the button.
                if (findViewById<LinearLayout>(R.id.photoButtons).childCount - 2 >= maxImages){
                    // We've got the max, so disable image upload
                    findViewById<Button>(R.id.imageButton).visibility = View.GONE
                }

                // Shown after any successful pick, so that the attachments can be removed.
                findViewById<Button>(R.id.clearButton).visibility = View.VISIBLE
            }
        }
    }

    /*
    * Function to copy a file contentUri to the cache so it can be dealt with like a regular file
    * for attaching.
    * */
    fun copyToCache(context: Context, contentUri: Uri): ImageData {
        // Get the filename
        var filename = ""

        val returnCursor = context.contentResolver.query(contentUri, null, null, null, null)
        // With no cursor the index is -1, which skips the lookup and falls back to the path
        // segment.
        var nameIndex: Int = returnCursor?.getColumnIndex(OpenableColumns.DISPLAY_NAME) ?: -1
        // An empty cursor has no first row, so the path segment is used then too. The cursor is
        // closed even when reading the name throws.
        try {
            if (nameIndex > -1 && returnCursor!!.moveToFirst()) {
                filename = returnCursor.getString(nameIndex)
            }
        } finally {
            returnCursor?.close()
        }
        if (filename == ""){
            // Used when the provider reports no display name or an empty one.
            filename = contentUri.lastPathSegment
        }

        // Only the last component of the reported name is used for the cached copy
        filename = File(filename).name
        val cacheDir = context.cacheDir.canonicalFile
        val file = File(cacheDir, filename)
        // A name like ".." survives the step above, but its canonical path is outside the cache
        // directory, so it is rejected here, as is an empty name.
        if (filename.isEmpty() || file.canonicalFile.parentFile != cacheDir) {
            throw IOException("Invalid file name: $filename")
        }

        // Closing the input stream also closes its file descriptor; use closes both streams even
        // when the copy or the size query throws.
        context.contentResolver.openAssetFileDescriptor(contentUri, "r").createInputStream().use { contentStream ->
            FileOutputStream(file).use { outStream ->
                val inChannel = contentStream.channel
                val outChannel = outStream.channel
                // A single transferFrom call copies from position 0 for inChannel.size() bytes
                // into the new file.
                outChannel.transferFrom(inChannel, 0, inChannel.size())
            }
        }
        // Returns the cached file together with the name it was stored under.
        return ImageData(file, filename)
    }
}
