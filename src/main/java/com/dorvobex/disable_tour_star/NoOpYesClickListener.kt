/*
 * Dialog button listener with an empty body, so clicking only closes the dialog.
 */
package com.dorvobex.disable_tour_star

import android.content.DialogInterface

internal object NoOpYesClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // NO OP
    }
}
