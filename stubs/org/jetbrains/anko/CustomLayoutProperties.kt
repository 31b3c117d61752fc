// Stand-in for Anko 0.10 commons CustomLayoutProperties.kt (matchParent, wrapContent).
package org.jetbrains.anko

val matchParent: Int = android.view.ViewGroup.LayoutParams.MATCH_PARENT
val wrapContent: Int = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
