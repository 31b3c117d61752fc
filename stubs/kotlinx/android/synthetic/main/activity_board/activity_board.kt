// Stand-in for Kotlin Android Extensions' synthetic views of layout activity_board (kotlinx.android.synthetic.main.activity_board): catalog on the activity.
package kotlinx.android.synthetic.main.activity_board

import android.app.Activity
import android.support.v7.widget.RecyclerView
import one.phobos.omnichan.R

val Activity.catalog: RecyclerView
    get() = findViewById(R.id.catalog)
