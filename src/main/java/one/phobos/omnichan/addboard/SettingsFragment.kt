/*
 * Builds the app's settings screen from an XML preference resource and wires individual
 * preferences to actions: clearing hidden threads, opening filters, toggling the HTTP/HTTPS scheme
 * used by the API objects, choosing a save directory, and switching theme or card style. Theme
 * changes copy colors from a style into default shared preferences, mark a restart as pending and
 * ask the hosting SettingsActivity to restart. The save directory flow has two entry points. A
 * click checks storage permission and either opens the chooser directly or requests permission,
 * and onRequestPermissionsResult opens the same chooser once permission is granted. onCreate must
 * run before onCreateView because the change listeners log through the analytics instance that
 * onCreate sets.
 */
package one.phobos.omnichan.addboard

import android.Manifest
import android.app.DialogFragment
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.TypedArray
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.preference.PreferenceScreen
import android.preference.SwitchPreference
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.firebase.analytics.FirebaseAnalytics

import net.rdrei.android.dirchooser.DirectoryChooserConfig
import net.rdrei.android.dirchooser.DirectoryChooserFragment

import one.phobos.omnichan.activities.FilterActivity
import one.phobos.omnichan.activities.SettingsActivity
import one.phobos.omnichan.activities.ThemedActivity
import one.phobos.omnichan.api.ChanApi
import one.phobos.omnichan.api.EightChan
import one.phobos.omnichan.cache.getCache
import one.phobos.omnichan.pro.R

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class SettingsFragment : PreferenceFragment(), AnkoLogger {

    /**
     * Request code passed to requestPermissions for read-storage access;
     * onRequestPermissionsResult ignores any result whose code differs.
     */
    val permissionRequestCode: Int = 111
    /**
     * Set in onCreate; the theme and card style listeners log through it, and they are only
     * attached later, in onCreateView.
     */
    lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Copies colors from a theme style into default shared preferences under fixed keys, so other
     * code can read them without resolving the style. Each number is a position in the TypedArray
     * obtained with the ChanTheme styleable, so the pairing of key and index depends on that
     * styleable's attribute order. A color the style leaves undefined is stored as 0, and an
     * undefined name makes getString return null. apply updates the in-memory preferences at once
     * and writes to disk asynchronously.
     */
    fun applyThemeColors(attrs: TypedArray) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val editor = preferences.edit()
        editor?.putInt("background_color", attrs.getColor(0, 0))
        editor?.putInt("card_color", attrs.getColor(1, 0))
        editor?.putInt("subject_color", attrs.getColor(9, 0))
        editor?.putInt("reply_color", attrs.getColor(6, 0))
        editor?.putInt("quote_color", attrs.getColor(5, 0))
        editor?.putInt("rquote_color", attrs.getColor(7, 0))
        editor?.putInt("exposed_color", attrs.getColor(2, 0))
        editor?.putInt("text_color", attrs.getColor(10, 0))
        editor?.putInt("url_color", attrs.getColor(12, 0))
        editor?.putString("theme_name", attrs.getString(11))
        editor.apply()
    }

    object HttpsToggleListener: Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference?): Boolean {
            val switch = preference as SwitchPreference
            val baseRoot = if (switch.isChecked) "https://" else "http://"
            ChanApi.protocol = baseRoot
            EightChan.protocol = baseRoot

            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.preferences)

        // findPreference returns null when the key is absent from the XML, so this lookup and the
        // "filters" one are guarded before a listener is attached.
        val allThreads = findPreference("show_all_threads")
        if (allThreads != null) {
            allThreads.setOnPreferenceClickListener(object : android.preference.Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: android.preference.Preference): Boolean {
                    // Restores threads the user hid by calling clearHiddenThreads on the cache
                    // obtained for the activity; returning true consumes the click.
                    val cache = getCache(this@SettingsFragment.activity)
                    cache.clearHiddenThreads()
                    toast("Hidden threads restored").show()
                    return true
                }

            })
        }

        val filters = findPreference("filters")
        if (filters != null) {
            filters.setOnPreferenceClickListener(object : android.preference.Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: android.preference.Preference): Boolean {
                    // Opens FilterActivity on top of the settings activity; this preference itself
                    // stores no value.
                    this@SettingsFragment.activity.startActivity<FilterActivity>()
                    return true
                }
            })
        }

        // Must stay in onCreate: the change listeners registered in onCreateView call logEvent and
        // would hit an uninitialized lateinit if this moved later.
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity)

    }

    /**
     * When the fragment carries a true "restart" argument, reopens a nested screen by simulating a
     * tap on the root PreferenceScreen's list item at position 1. The flag is cleared first so
     * that a later restore of the same arguments Bundle, such as after rotation, does not repeat
     * the tap.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        if (arguments?.getBoolean("restart") == true) {
            arguments.putBoolean("restart", false)

            val preferenceScreen = preferenceScreen as PreferenceScreen
            preferenceScreen.onItemClick(null, null, 1, 0)
        }

        super.onViewStateRestored(savedInstanceState)
    }

    /**
     * Continues the save-location click after the system permission dialog. Only the first result
     * is checked because the request made on that click asks for a single permission. An empty
     * result array counts as a denial and shows an alert instead of the chooser.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>?, grantResults: IntArray) {
        if (requestCode == permissionRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val share = PreferenceManager.getDefaultSharedPreferences(activity)
                // Falls back to an "Omnichan" folder at the external storage root when no
                // directory has been saved yet.
                val currentSaveDirectory = share.getString("save_directory", Environment.getExternalStorageDirectory().absolutePath + "/Omnichan")

                // Initialize DirectoryChooser
                val directoryChooser = DirectoryChooserFragment.newInstance(DirectoryChooserConfig.builder()
                        .newDirectoryName("Omnichan")
                        .initialDirectory(currentSaveDirectory)
                        .build())
                // Replaced by the setStyle call in the when block below, because both run before
                // show and the later call wins.
                directoryChooser.setStyle(R.style.DarkTheme, 0)
                directoryChooser.setDirectoryChooserListener(object: DirectoryChooserFragment.OnFragmentInteractionListener {

                    override fun onCancelChooser() {
                        directoryChooser.dismiss()
                    }

                    // Persists the chosen path and updates the visible summary, so the screen
                    // shows the choice without being rebuilt.
                    override fun onSelectDirectory(path: String) {
                        val share = PreferenceManager.getDefaultSharedPreferences(activity)
                        share.edit().putString("save_directory", path).apply()
                        findPreference("save_location")?.summary = path

                        directoryChooser.dismiss()
                    }
                })


                directoryChooser.setTargetFragment(this, 0)

                val share2: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
                // "AMOLED" and "Tomorrow" get the dark dialog overlay. Any other value gets the
                // light one, including the "Default" fallback used when nothing is stored.
                when (share2.getString("theme_choice", "Default")) {
                    "AMOLED" ->  directoryChooser.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ThemeOverlay_AppCompat_Dark)
                    "Tomorrow" -> directoryChooser.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ThemeOverlay_AppCompat_Dark)
                    else -> directoryChooser.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ThemeOverlay_AppCompat)
                }

                directoryChooser.show(fragmentManager, null)
            } else {
                // The alert has only a close button, and the saved directory stays unchanged.
                activity.alert("Sorry, this app can't view directories without that permission.") {
                    negativeButton("Close") {  }
                }.show()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater?,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Paints the list with the theme's resolved windowBackground so it matches the activity's
        // current theme; passing true to resolveAttribute follows references until it reaches a
        // final value.
        val view = super.onCreateView(inflater, container, savedInstanceState)
        val theme = activity.theme
        val value = TypedValue()
        theme.resolveAttribute(android.R.attr.windowBackground, value, true)
        view?.setBackgroundColor(value.data)

        // The toolbar's navigation button acts as back by delegating to the activity.
        val toolbar = view?.findViewById<Toolbar>(one.phobos.omnichan.R.id.toolbar)
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    this@SettingsFragment.activity.onBackPressed()
                }

            })
        }

        // Declared var so the click listener can re-read it on each click; a directory picked
        // after the view was built then becomes the chooser's starting point.
        var save = PreferenceManager.getDefaultSharedPreferences(activity).getString("save_directory", Environment.getExternalStorageDirectory().absolutePath + "/Omnichan")

        findPreference("save_location")?.summary = save

        findPreference("save_location")?.setOnPreferenceClickListener(object: android.preference.Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: android.preference.Preference?): Boolean {
                save = PreferenceManager.getDefaultSharedPreferences(activity).getString("save_directory", Environment.getExternalStorageDirectory().absolutePath + "/Omnichan")

                // Without read-storage permission the click returns false, so it is not treated as
                // handled. On API 23 and later it requests the permission at runtime, and
                // onRequestPermissionsResult then opens the chooser. Below API 23 nothing is
                // requested.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), permissionRequestCode)
                    }
                    return false
                } else {
                    // Initialize DirectoryChooser
                    val directoryChooser = DirectoryChooserFragment.newInstance(DirectoryChooserConfig.builder()
                            .newDirectoryName("Omnichan")
                            .initialDirectory(save)
                            .build())
                    directoryChooser.setStyle(R.style.DarkTheme, 0)
                    directoryChooser.setDirectoryChooserListener(object: DirectoryChooserFragment.OnFragmentInteractionListener {
                        override fun onCancelChooser() {
                            directoryChooser.dismiss()
                        }

                        // This is called when a directory is chosen
                        override fun onSelectDirectory(path: String) {
                            val share = PreferenceManager.getDefaultSharedPreferences(activity)
                            share.edit().putString("save_directory", path).apply()
                            findPreference("save_location")?.summary = path

                            directoryChooser.dismiss()
                        }
                    })

                    directoryChooser.setTargetFragment(this@SettingsFragment, 0)

                    val share2: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
                    when (share2.getString("theme_choice", "Default")) {
                        "AMOLED" ->  directoryChooser.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ThemeOverlay_AppCompat_Dark)
                        "Tomorrow" -> directoryChooser.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ThemeOverlay_AppCompat_Dark)
                        else -> directoryChooser.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ThemeOverlay_AppCompat)
                    }

                    directoryChooser.show(fragmentManager, null)
                }

                return true
            }

        })

        // Requires "https_preference" to exist in the XML, since the lookup result is used without
        // a null check; the same holds for "theme_choice" and "card_style" below.
        findPreference("https_preference").setOnPreferenceClickListener(HttpsToggleListener)

        val boardList = findPreference("theme_choice")
        // Each recognized theme name resolves its style into a ChanTheme TypedArray, applies the
        // style to the activity theme with force set to true so its attributes overwrite existing
        // ones, copies the colors into preferences and recycles the array. A value that matches no
        // branch skips the color copy but still triggers the restart. For example, choosing
        // "Photon" applies R.style.Photon, writes its colors and restarts with "Photon". Returning
        // true lets the new value be saved under the preference's key.
        boardList.setOnPreferenceChangeListener(object : android.preference.Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: android.preference.Preference, o: Any): Boolean {
                val bundle = Bundle()
                bundle.putString("theme", o.toString())
                firebaseAnalytics.logEvent("change_theme", bundle)

                if (o == "Default") {
                    val attrs = activity.obtainStyledAttributes(R.style.Default, one.phobos.omnichan.R.styleable.ChanTheme)

                    activity.theme.applyStyle(R.style.Default, true)
                    applyThemeColors(attrs)
                    attrs.recycle()
                } else if (o == "Yotsuba") {
                    val attrs = activity.obtainStyledAttributes(R.style.Yotsuba, one.phobos.omnichan.R.styleable.ChanTheme)

                    activity.theme.applyStyle(R.style.Yotsuba, true)
                    applyThemeColors(attrs)
                    attrs.recycle()
                } else if (o == "YotsubaB") {
                    val attrs = activity.obtainStyledAttributes(R.style.YotsubaB, one.phobos.omnichan.R.styleable.ChanTheme)

                    activity.theme.applyStyle(R.style.YotsubaB, true)
                    applyThemeColors(attrs)
                    attrs.recycle()
                } else if (o == "Tomorrow") {
                    val attrs = activity.obtainStyledAttributes(R.style.Tomorrow, one.phobos.omnichan.R.styleable.ChanTheme)

                    activity.theme.applyStyle(R.style.Tomorrow, true)

                    applyThemeColors(attrs)
                    attrs.recycle()
                } else if (o == "Photon") {
                    val attrs = activity.obtainStyledAttributes(R.style.Photon, one.phobos.omnichan.R.styleable.ChanTheme)

                    activity.theme.applyStyle(R.style.Photon, true)

                    applyThemeColors(attrs)
                    attrs.recycle()
                } else if (o == "AMOLED") {
                    val attrs = activity.obtainStyledAttributes(R.style.AMOLED, one.phobos.omnichan.R.styleable.ChanTheme)

                    activity.theme.applyStyle(R.style.AMOLED, true)

                    applyThemeColors(attrs)
                    attrs.recycle()
                }

                // Marks a restart as pending on ThemedActivity, then asks the settings activity to
                // restart, passing this fragment and the chosen name.
                ThemedActivity.setRestartPending(true)
                (this@SettingsFragment.activity as SettingsActivity).restartWithTheme(this@SettingsFragment, o as String)

                return true
            }
        })

        val cardStyle = findPreference("card_style")
        // A card style change logs an analytics event, invalidates the view so it redraws, and
        // goes through the same restart path as the theme list, passing the new card style value
        // as the string argument.
        cardStyle.setOnPreferenceChangeListener(object : android.preference.Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: android.preference.Preference, o: Any): Boolean {
                val bundle = Bundle()
                bundle.putString("card_style", o.toString())
                firebaseAnalytics.logEvent("change_card_style", bundle)

                view.invalidate()

                ThemedActivity.setRestartPending(true)
                (this@SettingsFragment.activity as SettingsActivity).restartWithTheme(this@SettingsFragment, o as String)

                return true
            }
        })
        return view!!
    }

    /**
     * Only delegates to the superclass.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
