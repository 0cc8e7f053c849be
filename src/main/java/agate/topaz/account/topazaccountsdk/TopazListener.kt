/*
 * Passes account events to a Context only when that context implements TokenListener. Each method
 * stores the context as the listener and calls the matching callback, so a context that does not
 * implement the interface gets nothing and no error.
 */
package agate.topaz.account.topazaccountsdk

import android.content.Context

/*  Forwards account events to the given context when it implements TokenListener.
*
*/

class TopazListener {
    interface TokenListener {
        fun onInitializeAccountListener()
        fun onStartLoginListener()
        fun onErrorListener(error: String)
        fun onCanceledListener()
        fun onAuthorizedAndUserInfoFetched(resultToken: String)
        fun onAuthFailedListener(error: String)
        fun onSignOut()
    }
    /**
     * Only assigned right before it is used, so it always holds the context from the latest
     * successful call.
     */
    private lateinit var listener: TokenListener
    fun onInitializedAccount(context: Context) {
        // The type check doubles as a smart cast, so the context can be stored as TokenListener.
        if (context is TokenListener) {
            listener = context
            listener.onInitializeAccountListener()
        }
    }
    fun onStartLogin(context: Context) {
        if (context is TokenListener) {
            listener = context
            listener.onStartLoginListener()
        }
    }
    fun onError(error: String, context: Context) {
        if (context is TokenListener) {
            listener = context
            listener.onErrorListener(error)
        }
    }
    fun onCanceled(context: Context) {
        if (context is TokenListener) {
            listener = context
            listener.onCanceledListener()
        }
    }
    fun onAuthorizedAndUserInfoFetched(resultToken: String, context: Context) {
        if (context is TokenListener) {
            listener = context
            listener.onAuthorizedAndUserInfoFetched(resultToken)
        }
    }

    //When AuthResult fails by any reason
    fun onAuthFailed(error: String, context: Context) {
        if (context is TokenListener) {
            listener = context
            listener.onAuthFailedListener(error)
        }
    }
    fun onSignOut(context: Context) {
        if (context is TokenListener) {
            listener = context
            listener.onSignOut()
        }
    }
}
