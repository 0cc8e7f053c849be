/*
 * Runs sign-in and sign-out flows through a short-lived activity that receives their results and
 * hands them to one pending AuthStateCallback. The companion keeps that callback and the active
 * AuthProcess or EndSessionProcess as weak references, so only one flow can be pending at a time.
 * Every finished, failed or lost flow drops them through clearProcess. startAuth and endSession
 * hand their process two intents that reopen this activity with a request code, and onCreate
 * routes on that code and the failure flag. endSessionByActivityResult instead opens the activity
 * itself, which launches the end-session intent for a result and finishes only in
 * onActivityResult.
 */
package id.agate.account.sdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import id.agate.account.sdk.callback.AuthStateCallback
import java.lang.ref.WeakReference
import net.openid.appauth.AuthState

/**
 * Auth activity is a special activity to handle various
 * activity results from various app auth methods.
 */
class AuthActivity : AppCompatActivity() {
    companion object {
        /**
         * Boolean extra set only on the failure intents; onCreate reads it with a default of
         * false, so a missing extra counts as success.
         */
        private const val EXTRA_FAILED = "failed"
        /**
         * Carries the request code; onCreate reads it with a default of 0, which matches none of
         * the codes below and lands in the invalid-start branch.
         */
        private const val EXTRA_RC = "request_code"
        private const val RC_AUTH = 100
        /**
         * Used both as the extra on endSession's intents and as the startActivityForResult code
         * checked in onActivityResult.
         */
        private const val RC_END_SESSION = 102
        private const val RC_START_END_SESSION = 105
        private const val TAG = "AAccount_AuthActivity"

        // callback reference
        private var callback = WeakReference<AuthStateCallback?>(null)

        // reference to auth process
        private var authProcess = WeakReference<AuthProcess?>(null)

        // reference to logout process
        private var endSessionProcess = WeakReference<EndSessionProcess?>(null)

        /**
         * Start authentication process that is needed to invoke AuthActivity.
         */
        fun startAuth(authProcess: AuthProcess, callback: AuthStateCallback) {
            Log.i(TAG, "start auth process")
            // reject if a previous process is still in progress
            if (this.callback.get() != null) {
                Log.e(TAG, "Cannot start auth activity, previous auth activity is still in progress")
                callback(
                    null,
                    AccountException.internalError(
                        "Cannot start auth activity, previous auth activity is still in progress",
                    )
                )
                return
            }

            // Stored before the process is started so that a result that reopens this activity can
            // find them.
            this.callback = WeakReference(callback)
            this.authProcess = WeakReference(authProcess)

            val startIntent = Intent(authProcess.context, AuthActivity::class.java).apply {
                putExtra(EXTRA_RC, RC_AUTH)
            }
            // Both intents reopen this activity with RC_AUTH; only this one carries
            // EXTRA_FAILED=true, which onCreate turns into USER_CANCELED_AUTH.
            val failedIntent = Intent(authProcess.context, AuthActivity::class.java).apply {
                putExtra(EXTRA_RC, RC_AUTH)
                putExtra(EXTRA_FAILED, true)
            }
            authProcess.startAuth(startIntent, failedIntent)
        }

        /**
         * Process authentication auth result intent.
         */
        private fun processAuthIntent(intent: Intent?, exception: AccountException?) {
            Log.i(TAG, "processAuthIntent, exception: $exception")
            // Both references are read once; if either was collected or cleared, the else branch
            // reports a lost reference instead.
            val callback = callback.get()
            val authProcess = authProcess.get()
            if (callback != null && authProcess != null) {
                // Checks run in order: a passed exception wins, then a null intent, and only then
                // is the response handed to the process.
                if (exception == null) {
                    if (intent == null) {
                        Log.e(TAG, "Intent is null on AuthActivity")
                        callback(
                            null,
                            AccountException.internalError("Intent is null on AuthActivity"),
                        )
                    } else {
                        // The lambda holds the local callback strongly, so a result delivered
                        // after clearProcess below still reaches the caller.
                        authProcess.processAuthResponseIntent(intent) { state: AuthState?, ex: AccountException? ->
                            callback(state, ex)
                        }
                    }
                } else {
                    Log.e(TAG, "Auth process failed, ex: $exception")
                    callback(null, exception)
                }
                // Runs right after processAuthResponseIntent returns, whether or not it has
                // reported yet, so a new flow can start at once.
                clearProcess()
            } else {
                Log.e(
                    TAG,
                    "AuthActivity cant process auth result because Callback and AuthProcess reference is lost",
                )
                // At least one reference is gone here; processError reaches the callback only if
                // it survived, for example when just the process was collected, and clears
                // everything either way.
                processError(
                    AccountException.internalError(
                        message = "AuthActivity cant process auth result " +
                            "because Callback and AuthProcess reference is lost",
                    )
                )
            }
        }

        /**
         * Start logout process by opening AuthActivity, which then waits for the end session activity result.
         */
        fun endSessionByActivityResult(endSessionProcess: EndSessionProcess, callback: AuthStateCallback) {
            Log.i(TAG, "start end session process")
            // reject if a previous process is still in progress
            if (this.callback.get() != null) {
                Log.e(TAG, "Cannot start auth activity, previous auth activity is still in progress")
                callback(
                    null,
                    AccountException.internalError(
                        "Cannot start auth activity, previous auth activity is still in progress",
                    )
                )
                return
            }

            this.callback = WeakReference(callback)
            this.endSessionProcess = WeakReference(endSessionProcess)
            val intent = Intent(endSessionProcess.context, AuthActivity::class.java).apply {
                // RC_START_END_SESSION makes onCreate call startEndSessionProcess and keep the
                // activity open instead of finishing.
                this.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                putExtra(EXTRA_RC, RC_START_END_SESSION)
            }
            // start auth activity with the end session intent
            endSessionProcess.context.startActivity(intent)
        }

        /**
         * Start logout process that is needed to invoke AuthActivity.
         */
        fun endSession(endSessionProcess: EndSessionProcess, callback: AuthStateCallback) {
            // Follows the same guard, storing and two-intent pattern as startAuth, using
            // RC_END_SESSION so results go to processEndSessionIntent.
            Log.i(TAG, "start end session process")
            // reject if a previous process is still in progress
            if (this.callback.get() != null) {
                Log.e(TAG, "Cannot start auth activity, previous auth activity is still in progress")
                callback(
                    null,
                    AccountException.internalError(
                        "Cannot start auth activity, previous auth activity is still in progress",
                    )
                )
                return
            }

            this.callback = WeakReference(callback)
            this.endSessionProcess = WeakReference(endSessionProcess)

            val startIntent = Intent(endSessionProcess.context, AuthActivity::class.java).apply {
                putExtra(EXTRA_RC, RC_END_SESSION)
            }
            val failedIntent = Intent(endSessionProcess.context, AuthActivity::class.java).apply {
                putExtra(EXTRA_RC, RC_END_SESSION)
                putExtra(EXTRA_FAILED, true)
            }
            endSessionProcess.endSession(startIntent, failedIntent)
        }

        /**
         * Process logout auth result intent.
         */
        private fun processEndSessionIntent(intent: Intent?, exception: AccountException?) {
            // Same decision order as processAuthIntent: exception, then null intent, then
            // delegation to processEndSessionResponseIntent, then clearing.
            Log.i(TAG, "processEndSessionIntent, exception: $exception")
            val callback = callback.get()
            val endSessionProcess = endSessionProcess.get()
            if (callback != null && endSessionProcess != null) {
                if (exception == null) {
                    if (intent == null) {
                        Log.e(TAG, "Intent is null on AuthActivity")
                        callback(
                            null,
                            AccountException.internalError("Intent is null on AuthActivity"),
                        )
                    } else {
                        endSessionProcess.processEndSessionResponseIntent(intent) { state: AuthState?, ex: AccountException? ->
                            callback(state, ex)
                        }
                    }
                } else {
                    Log.e(TAG, "End session process failed, ex: $exception")
                    callback(null, exception)
                }
                clearProcess()
            } else {
                Log.e(
                    TAG,
                    "AuthActivity cant process end session result " +
                        "because Callback and EndSessionProcess reference is lost",
                )
                processError(
                    AccountException.internalError(
                        "AuthActivity cant process end session result " +
                            "because Callback and EndSessionProcess reference is lost",
                    )
                )
            }
        }

        /**
         * Process error.
         */
        fun processError(exception: AccountException) {
            // Delivers a null state with the error only if the callback is still referenced, then
            // clears all references so the next start call is accepted.
            callback.get()?.invoke(null, exception)
            clearProcess()
        }

        /**
         * Clears process.
         */
        fun clearProcess() {
            Log.i(TAG, "clear processes")
            // Fresh empty references replace the old ones; the previous callback and process
            // objects are not otherwise touched.
            this.callback = WeakReference(null)
            this.authProcess = WeakReference(null)
            this.endSessionProcess = WeakReference(null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i(TAG, "onCreate savedInstanceState")
        super.onCreate(savedInstanceState)

        // The intent that opened this activity decides the path; a launch without extras gives
        // failed=false and requestCode=0.
        val failed = intent.getBooleanExtra(EXTRA_FAILED, false)
        val requestCode = intent.getIntExtra(EXTRA_RC, 0)
        Log.i(
            TAG,
            "failed: $failed, requestCode: $requestCode, " +
                "auth: ${requestCode == RC_AUTH}, " +
                "endSession: ${requestCode == RC_END_SESSION}",
        )
        when (requestCode) {
            RC_AUTH -> {
                if (failed) {
                    // The failure intent is turned into a user cancellation, so the response data
                    // is never parsed.
                    processAuthIntent(intent, AccountException.AuthorizationErrors.USER_CANCELED_AUTH)
                } else {
                    processAuthIntent(intent, null)
                }
            }
            RC_END_SESSION -> {
                if (failed) {
                    processEndSessionIntent(
                        intent,
                        AccountException.EndSessionErrors.USER_CANCELED_END_SESSION,
                    )
                } else {
                    processEndSessionIntent(intent, null)
                }
            }
            // This branch returns before finish(), so the activity survives until
            // onActivityResult. A restored instance skips the launch so the end-session screen is
            // not opened twice.
            RC_START_END_SESSION -> {
                // The activity stays open so onActivityResult can receive the end-session result.
                // finish() is called from there instead. A recreated activity already started it.
                if (savedInstanceState == null) startEndSessionProcess()
                // NOTE: we prevent finish() here because we need to hold this activity open to process the response
                return
            }
            else -> {
                // Any other code, including the default 0, reports an internal error to a pending
                // callback and clears the flow.
                Log.e(TAG, "AuthActivity invalidly started from somewhere")
                processError(AccountException.internalError("AuthActivity invalidly started from somewhere"))
            }
        }
        // Reached by every branch except RC_START_END_SESSION, so result-handling launches close
        // immediately.
        finish()
    }

    /**
     * Perform logout process and wait for the result.
     */
    fun startEndSessionProcess() {
        // Only entered from onCreate for RC_START_END_SESSION; the result comes back to
        // onActivityResult under RC_END_SESSION.
        Log.i(TAG, "startEndSessionProcess")
        val callback = callback.get()
        val process = endSessionProcess.get()
        // If the caller's callback or process was collected between endSessionByActivityResult and
        // onCreate, the flow is ended with an internal error.
        if (callback == null || process == null) {
            Log.e(
                TAG,
                "AuthActivity cant start end session process " +
                    "because Callback and EndSessionProcess reference is lost",
            )
            processError(
                AccountException.internalError(
                    "AuthActivity cant start end session process " +
                        "because Callback and EndSessionProcess reference is lost",
                )
            )
            return
        }
        // check if the intent is not null
        if (intent != null) {
            // start end session process
            startActivityForResult(process.getEndSessionIntent(), RC_END_SESSION)
        } else {
            // set the error callback
            Log.e(TAG, "Intent is null on AuthActivity")
            processError(AccountException.internalError(message = "Intent is null on AuthActivity"))
        }
    }

    /**
     * Only RC_END_SESSION is expected, as launched by startEndSessionProcess; every path ends with
     * finish().
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i(TAG, "onActivityResult, requestCode: $requestCode, resultCode: $resultCode")
        super.onActivityResult(requestCode, resultCode, data)
        // Checks run in order: missing data is an internal error, then any result other than
        // RESULT_OK counts as a user cancellation, then the stored references are needed.
        when (requestCode) {
            RC_END_SESSION -> {
                // null data intent check
                if (data == null) {
                    processError(
                        AccountException.internalError(
                            "Cannot process end session result, data intent is null",
                        )
                    )
                    finish()
                    return
                }
                // cancellation check
                if (resultCode != Activity.RESULT_OK) {
                    // A non-OK result is always reported as a cancellation, whatever the
                    // end-session screen actually did.
                    processError(AccountException.EndSessionErrors.USER_CANCELED_END_SESSION)
                    finish()
                    return
                }
                val callback = callback.get()
                val endSessionProcess = endSessionProcess.get()
                if (endSessionProcess != null && callback != null) {
                    // process end session intent
                    endSessionProcess.processEndSessionResponseIntent(data, callback)
                    // The callback was passed directly to the process, so clearing the references
                    // here does not stop its delivery.
                    clearProcess()
                } else {
                    // processError reaches the callback only if it still exists, and clears the
                    // remaining references.
                    processError(
                        AccountException.internalError(
                            "Cannot process end session result, " +
                                "endSessionProcess or callback reference was lost",
                        )
                    )
                }
            }
            else -> {
                // Any other request code is treated as an invalid start and ends a pending flow
                // with an internal error.
                processError(AccountException.internalError("AuthActivity invalidly started from somewhere"))
            }
        }
        // Closes the activity for the remaining paths; the early returns above already called
        // finish() themselves.
        finish()
    }
}
