// Stand-in for Anko 0.10 sdk25 Layouts.kt (_FrameLayout and _LinearLayout, the DSL's layout classes).
package org.jetbrains.anko

import android.content.Context
import android.widget.FrameLayout
import android.widget.LinearLayout

open class _FrameLayout(ctx: Context) : FrameLayout(ctx)

open class _LinearLayout(ctx: Context) : LinearLayout(ctx)
