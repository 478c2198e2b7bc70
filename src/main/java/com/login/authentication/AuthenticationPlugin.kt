/*
 * Connects a Flutter method channel to an MSAL single-account client on Android, handling the
 * "login", "update_token" and "signOut" calls. Attaching to an activity creates the MSAL app
 * asynchronously from a raw config file. If creation fails, it deletes MSAL-named cache entries
 * once and retries, and on success it loads the current account into mFirstAccount. Each channel
 * call stores its Result in mResult, and completeSuccess or completeError later answers it once
 * and clears it. initState and initFailureReason decide which error a call receives when it
 * arrives before MSAL is usable.
 */
package com.login.authentication

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.Toast

import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.ISingleAccountPublicClientApplication
import com.microsoft.identity.client.Prompt
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.SignInParameters
import com.microsoft.identity.client.exception.MsalException

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.security.KeyStore
import java.util.Collections

/**
 * Only one call can be pending at a time: a new call overwrites mResult, so only the latest call
 * receives the reply.
 */
public class AuthenticationPlugin : Activity(), FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    private lateinit var channel: MethodChannel
    private val TAG = "AuthenticationPlugin"
    /**
     * Cached signed-in account. When it is null, update_token falls back to interactive login and
     * signOut answers true without contacting MSAL.
     */
    private var mFirstAccount: IAccount? = null
    private var mContext: Context? = null
    private var mActivity: Activity? = null
    private var mResult: MethodChannel.Result? = null
    private var mSingleAccountApp: ISingleAccountPublicClientApplication? = null
    /**
     * Argument of the latest call, which the asynchronous callbacks reuse when they retry or
     * switch accounts.
     */
    private var email: String? = null
    /**
     * Allows only one cache-clearing retry of init for each plugin instance.
     */
    private var hasRetriedInit = false
    private var initState = InitState.NOT_STARTED
    private var initFailureReason: String? = null

    companion object {
        const val ERR_AUTH_NOT_READY = "AUTH_NOT_READY"
        const val ERR_AUTH_INIT_FAILED = "AUTH_INIT_FAILED"
        const val ERR_AUTH_CANCELLED = "AUTH_CANCELLED"
        const val ERR_AUTH_BROWSER_LAUNCH_FAILED = "AUTH_BROWSER_LAUNCH_FAILED"

        /**
         * MSAL error codes that are reported to Dart as ERR_AUTH_BROWSER_LAUNCH_FAILED instead of
         * as the raw code.
         */
        private val BROWSER_LAUNCH_ERROR_CODES = setOf(
            "chrome_not_installed"
        )
    }

    private enum class InitState {
        NOT_STARTED,
        IN_PROGRESS,
        SUCCESS,
        FAILED
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.ricaplus/authentication")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.e(TAG, "CALL METHOD : " + call.method)
        mResult = result
        // The argument is expected to be a plain string, the email or login hint, and a null
        // argument becomes "".
        email = if (call.arguments == null) "" else call.arguments as String
        when (call.method) {
            "login" -> {
                Log.e(TAG, "mFirstAccount : " + (mFirstAccount == null))
                login(email)
            }
            "update_token" -> updateToken(email)
            "signOut" -> {
                // With no cached account there is nothing to sign out, so the call reports success
                // at once.
                if (mFirstAccount != null)
                    signOut()
                else
                    completeSuccess(true)
            }
        }
    }

    /**
     * Signs out the current account and then starts an interactive sign-in with the given hint. It
     * does nothing if mSingleAccountApp is null.
     */
    private fun signChange(email: String?) {
        mSingleAccountApp?.signOut(object : ISingleAccountPublicClientApplication.SignOutCallback {
            override fun onSignOut() {
                this@AuthenticationPlugin.mFirstAccount = null
                if (mSingleAccountApp != null) {
                    if (mActivity != null) {
                        // As in login, a synchronous signIn failure is a browser-launch failure.
                        try {
                            loginMethod(mActivity!!, email, getScopesPlus())
                        } catch (e: Exception) {
                            Log.e(TAG, "signIn launch failed: $e")
                            completeError(ERR_AUTH_BROWSER_LAUNCH_FAILED, e.toString())
                        }
                    } else {
                        Log.e(TAG, "signChange: mActivity is null")
                        completeError(ERR_AUTH_BROWSER_LAUNCH_FAILED, "mActivity is null")
                    }
                }
            }

            override fun onError(exception: MsalException) {
                Log.d(TAG, "signChange failed: " + exception)
                // MSAL may give no error code, in which case the init-failed code is sent instead.
                completeError(exception.errorCode ?: ERR_AUTH_INIT_FAILED, exception.toString())
            }
        })
    }

    /**
     * A failed sign-out answers false rather than an error, so Dart receives a boolean in both
     * outcomes.
     */
    private fun signOut() {
        mSingleAccountApp?.signOut(object : ISingleAccountPublicClientApplication.SignOutCallback {
            override fun onSignOut() {
                this@AuthenticationPlugin.mFirstAccount = null
                completeSuccess(true)
            }

            override fun onError(exception: MsalException) {
                Log.d(TAG, "signOut failed: " + exception)
                completeSuccess(false)
            }
        })
    }

    /**
     * Picks a path from the cached account. For example, with cached user a@x, "a@x" refreshes
     * silently, "b@x" goes through signChange, and with no cached account any email goes to login.
     * The comparison is case-sensitive, so "A@x" also counts as a switch.
     */
    private fun updateToken(email: String?) {
        if (mFirstAccount != null) {
            if (email.equals(mFirstAccount?.username)) {
                if (mSingleAccountApp == null) {
                    Log.e(TAG, "updateToken: mSingleAccountApp is null")
                    completeError(ERR_AUTH_INIT_FAILED, "mSingleAccountApp is null")
                    return
                }
                if (mFirstAccount != null) {
                    // The silent request uses the cached account's authority. Its outcome is
                    // delivered through getAuthSilentCallback.
                    mSingleAccountApp!!.acquireTokenSilentAsync(
                        getScopes(), mFirstAccount!!.authority, getAuthSilentCallback())
                }
            } else
                signChange(email)
        } else {
            login(email)
        }
    }

    private fun login(email: String?) {
        // While creation is still running, the call gets ERR_AUTH_NOT_READY so the caller can
        // retry. Otherwise it gets ERR_AUTH_INIT_FAILED with the state, e.g. "MSAL component
        // unavailable (initState: FAILED, reason: ...)".
        if (mSingleAccountApp == null) {
            if (initState == InitState.IN_PROGRESS) {
                completeError(ERR_AUTH_NOT_READY, "MSAL is initializing")
                return
            }
            val failureReason = initFailureReason
            completeError(
                ERR_AUTH_INIT_FAILED,
                if (failureReason != null)
                    "MSAL component unavailable (initState: $initState, reason: $failureReason)"
                else
                    "MSAL component unavailable (initState: $initState)"
            )
            return
        }

        val activity = mActivity
        if (activity == null) {
            completeError(ERR_AUTH_BROWSER_LAUNCH_FAILED, "No activity available to launch browser")
            return
        }

        // signIn can throw synchronously before any callback runs, and that is reported as a
        // browser-launch failure.
        try {
            loginMethod(activity, email, getScopesPlus())
        } catch (e: Exception) {
            Log.e(TAG, "signIn launch failed: $e")
            completeError(ERR_AUTH_BROWSER_LAUNCH_FAILED, e.toString())
        }
    }

    /**
     * mResult is cleared before replying, so any later completion for the same call returns early.
     * An exception thrown by the reply itself is only logged.
     */
    private fun completeSuccess(value: Any?) {
        val result = mResult ?: return
        mResult = null
        try {
            result.success(value)
        } catch (e: Exception) {
            Log.e(TAG, "completeSuccess failed: $e")
        }
    }

    private fun completeError(code: String, message: String) {
        val result = mResult ?: return
        mResult = null
        try {
            result.error(code, message, null)
        } catch (e: Exception) {
            Log.e(TAG, "completeError failed: $e")
        }
    }

    /**
     * Deletes MSAL-named entries from shared preferences, app files and the Android keystore. Each
     * store has its own try block, so a failure in one does not stop the others.
     */
    private fun clearMsalCache() {
        val context = mContext ?: return

        try {
            // deleteSharedPreferences takes the name without the ".xml" extension, so the file
            // name is stripped first.
            val sharedPrefsDir = File(context.applicationInfo.dataDir, "shared_prefs")
            sharedPrefsDir.listFiles()?.forEach { file ->
                val prefName = file.nameWithoutExtension
                if (isMsalCacheName(prefName)) {
                    val deleted = context.deleteSharedPreferences(prefName)
                    Log.e(TAG, "clearMsalCache delete prefs ${file.name}: $deleted")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "clearMsalCache prefs failed: $e")
        }

        try {
            context.filesDir.listFiles()?.forEach { file ->
                if (file.isFile && isMsalCacheName(file.nameWithoutExtension)) {
                    val deleted = file.delete()
                    Log.e(TAG, "clearMsalCache delete file ${file.name}: $deleted")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "clearMsalCache files failed: $e")
        }

        try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            // The Android keystore must be loaded before its aliases can be listed; the null
            // argument means no load parameters.
            keyStore.load(null)
            Collections.list(keyStore.aliases()).forEach { alias ->
                if (isMsalCacheName(alias)) {
                    keyStore.deleteEntry(alias)
                    Log.e(TAG, "clearMsalCache delete keystore alias: $alias")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "clearMsalCache keystore failed: $e")
        }
    }

    /**
     * Case-insensitive substring match. For example, "MSAL_Data" and "Com.Microsoft.Identity.Keys"
     * match, while "settings" does not.
     */
    private fun isMsalCacheName(name: String): Boolean {
        val normalizedName = name.lowercase()
        return normalizedName.contains("msal") ||
            normalizedName.contains("microsoft.identity")
    }

    private fun isBrowserLaunchFailure(errorCode: String?): Boolean {
        return errorCode != null && BROWSER_LAUNCH_ERROR_CODES.contains(errorCode)
    }

    /**
     * Prompt.LOGIN makes the user enter credentials even if a session exists. Callers check
     * mSingleAccountApp for null before calling this.
     */
    private fun loginMethod(activity: Activity, loginHint: String?, scope: String) {
        val signInParameters = SignInParameters.builder()
            .withActivity(activity)
            .withLoginHint(loginHint)
            .withScope(scope)
            .withPrompt(Prompt.LOGIN)
            .withCallback(getAuthInteractiveCallback())
            .build()
        mSingleAccountApp!!.signIn(signInParameters)
    }

    private fun getAuthInteractiveCallback(): AuthenticationCallback {
        return object : AuthenticationCallback {
            /* Authenticated the user, received the authentication result and read the account claims. */
            override fun onSuccess(authenticationResult: IAuthenticationResult) {
                Log.e(TAG, "Successfully authenticated")
                Log.e(TAG, "Access token received")
                // Caching the account lets a later update_token with the same email take the
                // silent path.
                mFirstAccount = authenticationResult.account
                val msg = mutableMapOf<String, Any?>()
                msg["accessToken"] = authenticationResult.accessToken
                // sid is "" when the account has no claims or no sid claim.
                msg["sid"] = authenticationResult.account.claims?.get("sid") ?: ""
                completeSuccess(msg)
            }

            override fun onError(exception: MsalException) {
                Log.e(TAG, "Authentication failed: $exception")
                // invalid_parameter with a known account does not reply here. mResult stays
                // pending and updateToken chooses silent refresh or account switch, and that path
                // completes it. With no known account, updateToken would only sign in again and
                // fail the same way, so the error is answered.
                if (exception.errorCode == "invalid_parameter" && mFirstAccount != null)
                    updateToken(email)
                else {
                    // MSAL's user_cancelled code gets the same reply as onCancel.
                    if (exception.errorCode == "user_cancelled") {
                        completeError(ERR_AUTH_CANCELLED, "user cancelled login")
                    } else if (isBrowserLaunchFailure(exception.errorCode)) {
                        completeError(ERR_AUTH_BROWSER_LAUNCH_FAILED, exception.toString())
                    } else {
                        completeError(exception.errorCode ?: "unknown_error", exception.toString())
                    }
                }
            }

            override fun onCancel() {
                Log.d(TAG, "User cancelled login.")
                completeError(ERR_AUTH_CANCELLED, "user cancelled login")
            }
        }
    }

    /**
     * Same scope as getScopesPlus: the array form serves the silent request and the string form
     * serves signIn.
     */
    private fun getScopes(): Array<String> {
        return arrayOf("https://auth.example/User.Read")
    }

    private fun getScopesPlus(): String {
        return "https://auth.example/User.Read"
    }

    private fun getAuthSilentCallback(): AuthenticationCallback {
        return object : AuthenticationCallback {
            override fun onSuccess(authenticationResult: IAuthenticationResult) {
                Log.d(TAG, "Successfully authenticated")
                val msg = mutableMapOf<String, Any?>()
                msg["accessToken"] = authenticationResult.accessToken
                msg["sid"] = authenticationResult.account.claims?.get("sid") ?: ""
                completeSuccess(msg)
            }

            override fun onError(exception: MsalException) {
                // These codes mean the token cannot be renewed without the user, so it switches to
                // interactive sign-in, signing out first. Any other code is passed through.
                if (exception.errorCode == "invalid_grant" || exception.errorCode == "interaction_required")
                    signChange(email)
                else
                    completeError(exception.errorCode ?: "unknown_error", exception.toString())
            }

            override fun onCancel() {
                Log.d(TAG, "User cancelled login.")
                completeError(ERR_AUTH_CANCELLED, "user cancelled silent token")
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // After this, channel calls are no longer delivered to this plugin.
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        Log.e(TAG, "onAttachedToActivity")
        // The application context is kept for init, cache cleanup and the sign-out toast.
        this.mContext = binding.activity.application
        this.mActivity = binding.activity
        init()
    }

    override fun onDetachedFromActivityForConfigChanges() {}
    /**
     * Only the activity reference is refreshed after a configuration change, and init is not run
     * again.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.mActivity = binding.activity
    }

    override fun onDetachedFromActivity() {}

    /**
     * If mContext is missing, init fails immediately and answers any pending call. Otherwise
     * creation runs asynchronously, and init's own errors are recorded but never answered to a
     * call.
     */
    private fun init() {
        val context = mContext ?: run {
            initState = InitState.FAILED
            initFailureReason = "mContext is null, onAttachedToActivity may not have been called"
            Log.e(TAG, "init failed: context is null")
            completeError(ERR_AUTH_INIT_FAILED, initFailureReason!!)
            return
        }

        initState = InitState.IN_PROGRESS
        PublicClientApplication.createSingleAccountPublicClientApplication(
            context,
            R.raw.auth_config_single_account,
            object : IPublicClientApplication.ISingleAccountApplicationCreatedListener {
                override fun onCreated(application: ISingleAccountPublicClientApplication) {
                    mSingleAccountApp = application
                    // SUCCESS is set before loadAccount finishes, so a call arriving in between
                    // sees mFirstAccount as null and goes through interactive login.
                    initState = InitState.SUCCESS
                    loadAccount()
                }

                override fun onError(exception: MsalException) {
                    Log.e(TAG, "init onError: $exception")
                    // The first failure clears the cache and calls init again, which sets
                    // IN_PROGRESS again. A second failure sets FAILED with a reason that login
                    // later reports.
                    if (!hasRetriedInit) {
                        hasRetriedInit = true
                        Log.e(TAG, "init failed, clearing MSAL cache and retrying once")
                        clearMsalCache()
                        init()
                    } else {
                        initState = InitState.FAILED
                        initFailureReason =
                            "MSAL init onError after retry: errorCode=${exception.errorCode}, message=${exception.message}"
                        Log.e(TAG, "init retry failed: $initFailureReason")
                    }
                }
            })
    }

    /**
     * Fills mFirstAccount from MSAL's stored account and tracks later changes to it.
     */
    private fun loadAccount() {
        if (mSingleAccountApp == null) {
            return
        }

        mSingleAccountApp!!.getCurrentAccountAsync(object : ISingleAccountPublicClientApplication.CurrentAccountCallback {
            override fun onAccountLoaded(activeAccount: IAccount?) {
                this@AuthenticationPlugin.mFirstAccount = activeAccount
            }

            override fun onAccountChanged(priorAccount: IAccount?, currentAccount: IAccount?) {
                // A null current account means the account was removed outside this plugin, so the
                // user is told they are signed out.
                if (currentAccount == null) {
                    performOperationOnSignOut()
                }
                this@AuthenticationPlugin.mFirstAccount = currentAccount
            }

            override fun onError(exception: MsalException) {
                Log.e(TAG, "loadAccount onError: $exception")
            }
        })
    }

    private fun performOperationOnSignOut() {
        val signOutText = "Signed Out."
        // mContext is the application context, so the toast does not depend on the activity being
        // present.
        Toast.makeText(mContext, signOutText, Toast.LENGTH_SHORT).show()
    }

}
