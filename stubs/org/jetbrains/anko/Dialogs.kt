// Stand-in for Anko 0.10 commons dialogs/Dialogs.kt (alert with an AlertBuilderFactory such as Appcompat).
package org.jetbrains.anko

import android.content.Context
import android.content.DialogInterface

typealias AlertBuilderFactory<D> = (Context) -> AlertBuilder<D>

fun <D : DialogInterface> Context.alert(
        factory: AlertBuilderFactory<D>,
        init: AlertBuilder<D>.() -> Unit
): AlertBuilder<D> = factory(this).apply { init() }
