/*
 * Shows a dialog for picking a channel. Clicking the bound view lists three language names.
 * Choosing one writes that name onto the btnChannel button inside executionFragment and shows it
 * in a toast. The hub's activity hosts the dialog, and Cancel only dismisses it.
 */
package agate.topaz.hub.topazhubsdk

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.Toast

internal class ChannelClickListener(private val hub: TopazHubMainView,
                                    private val executionFragment: View) : View.OnClickListener {

    override fun onClick(v: View?) {
        val lang = arrayOf("Indonesia", "Russia", "English")
        val builder = AlertDialog.Builder(hub.activity!!)
        builder.setTitle("Change Channel")
        builder.setIcon(R.drawable.agate_others_changelanguage)
        builder.setNeutralButton("Cancel") { dialog, which -> }

        builder.setItems(lang) { dialog, selected ->
            val language = lang[selected]
            val channelButton = executionFragment.findViewById<Button>(R.id.btnChannel)
            channelButton!!.text = language
            Toast.makeText(hub.thisFragmentActivity!!, language, Toast.LENGTH_SHORT).show()
        }

        // The list view exists only after create(), so the light-gray, 3-pixel divider is set
        // here, before show().
        val alertDialog = builder.create()!!
        val listView = alertDialog.listView!!
        val divider = ColorDrawable(Color.LTGRAY)
        listView.divider = divider
        listView.dividerHeight = 3
        alertDialog.show()
    }

}
