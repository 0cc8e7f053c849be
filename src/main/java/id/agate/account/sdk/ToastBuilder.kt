/*
 * Shows short toasts with one custom layout inflated once per builder, using text from the caller
 * or from the login and logout string resources.
 */
package id.agate.account.sdk

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

class ToastBuilder(private val context: Context) {
    private val customLoginToastView: View = LayoutInflater.from(context)
        .inflate(R.layout.custom_login_toast, null, false)

    /**
    *   Showing custom toast using provided text
    *   @param text Text to be shown in toast
    * */
    fun showToast(text: String) {
        // The same view is reused for every toast, so each call overwrites the text shown by the
        // previous one.
        val textPlaceHolder: TextView = customLoginToastView.findViewById(R.id.custom_toast_message)
        textPlaceHolder.text = text

        val toast = Toast(context)
        toast.duration = Toast.LENGTH_SHORT
        toast.view = customLoginToastView
        toast.show()
    }

    fun showDefaultLoginToast() {
        val text: String = context.resources.getString(R.string.text_login_toast)
        showToast(text)
    }

    fun showDefaultLogoutToast() {
        val text: String = context.resources.getString(R.string.text_logout_toast)
        showToast(text)
    }
}
