/*
 * Shows a login form for the pass or a logged-in panel, picked by whether a token is stored in
 * default shared preferences. Submitting runs ChanApi.login off the main thread and, on success,
 * stores the token with the name and pin and swaps the panels. Logging out calls ChanApi.logout,
 * deletes those three keys and shows the form again.
 */
package one.phobos.omnichan.activities

import android.graphics.Color
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.design.widget.TextInputEditText
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import one.phobos.omnichan.R
import one.phobos.omnichan.api.ChanApi
import org.jetbrains.anko.coroutines.experimental.bg
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.backgroundColor

class PassLoginActivity : ThemedActivity(), AnkoLogger {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(one.phobos.omnichan.pro.R.layout.pass_login)

        val passFrame = findViewById<FrameLayout>(R.id.passFrame)
        // The frame takes the user's stored background colour, or white if none has been saved.
        passFrame.backgroundColor = PreferenceManager.getDefaultSharedPreferences(this).getInt("background_color", Color.WHITE)

        supportActionBar?.title = "4Chan Pass Login"

        // A missing token reads as the default "", so only a stored non-empty token shows the
        // logged-in panel.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("4chan_token", "") == "") {
            findViewById<LinearLayout>(R.id.loggedOut).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.loggedIn).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.loggedOut).visibility = View.GONE
            findViewById<LinearLayout>(R.id.loggedIn).visibility = View.VISIBLE
        }


        findViewById<Button>(R.id.passSubmit).onClick {
            val name = findViewById<TextInputEditText>(R.id.passName).text.toString()
            val pin = findViewById<TextInputEditText>(R.id.passPin).text.toString()
            // Blank fields never reach the network; a toast asks for both instead.
            if (name != "" && pin != "") {
                // bg runs the login on a background thread while this click coroutine suspends on
                // await; both awaits read the same finished pair of token and message.
                val result = bg { ChanApi.login(name, pin) }
                val token = result.await().first
                val error = result.await().second
                // Only the exact message "Success!" counts; any other message is shown to the user
                // and nothing is saved.
                if (error == "Success!") {
                    PreferenceManager.getDefaultSharedPreferences(this@PassLoginActivity).edit().putString("4chan_token", token).putString("token_user", name).putString("token_pin", pin).apply()
                    Toast.makeText(this@PassLoginActivity, R.string.success, Toast.LENGTH_SHORT).show()
                    findViewById<LinearLayout>(R.id.loggedOut).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.loggedIn).visibility = View.VISIBLE
                } else Toast.makeText(this@PassLoginActivity, error, Toast.LENGTH_SHORT).show()
            } else Toast.makeText(this@PassLoginActivity, "Fill in both fields, baka", Toast.LENGTH_SHORT).show()
        }

        findViewById<Button>(R.id.passLogout).onClick {
            ChanApi.logout()

            // Removing all three keys brings back the empty-token state that onCreate treats as
            // logged out.
            PreferenceManager.getDefaultSharedPreferences(this@PassLoginActivity).edit().remove("4chan_token")
                    .remove("token_user")
                    .remove("token_pin").apply()

            Toast.makeText(this@PassLoginActivity, getString(R.string.youve_been_logged_out), Toast.LENGTH_SHORT).show()

            findViewById<LinearLayout>(R.id.loggedOut).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.loggedIn).visibility = View.GONE
        }
    }


}
