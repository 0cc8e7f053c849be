/*
 * Singleton dialog click listener whose onClick ignores every press.
 */
package agate.topaz.hub.topazhubsdk

import android.content.DialogInterface

internal object PopUpJsonClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
