/*
 * Provides a base activity that runs RxJava network calls and keeps the device's login and access
 * token in the secure preferences. Each call subscribes on the IO scheduler and delivers results
 * on the main thread. Every subscription goes into one CompositeDisposable, which is emptied in
 * onStop. Errors are turned into typed errors before they reach the caller, and
 * getDefaultMessageForError maps those to display text. initAPIClientAsync ties this together: it
 * uses the stored token, or fetches and saves a new one, then builds the API client.
 */
package com.zendavio.smascorelib.activities

import android.os.Bundle

import com.google.gson.Gson
import com.zendavio.androidtools.GeneralTools
import com.zendavio.androidtools.activities.BaseActivity
import com.zendavio.smascorelib.R
import com.zendavio.smascorelib.api.AUDIENCE
import com.zendavio.smascorelib.api.CLIENT_ID
import com.zendavio.smascorelib.api.CLIENT_SECRET
import com.zendavio.smascorelib.api.InstaFleetUserAppApi
import com.zendavio.smascorelib.api.ServiceGenerator
import com.zendavio.smascorelib.application.SMASClientApplication
import com.zendavio.smascorelib.entities.AccessToken
import com.zendavio.smascorelib.entities.errors.IdentityServerError
import com.zendavio.smascorelib.entities.errors.IdentityServerErrorType
import com.zendavio.smascorelib.entities.errors.InternalServerError
import com.zendavio.smascorelib.entities.errors.NoInternetConnectionError
import com.zendavio.smascorelib.entities.errors.SMASError
import com.zendavio.smascorelib.entities.errors.ServiceNotReachableError
import com.zendavio.smascorelib.entities.errors.WrongUsernameOrPasswordError
import com.zendavio.smascorelib.utils.RequestParameter

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.IOException

import retrofit2.HttpException

abstract class AbstractSMASClientActivity : BaseActivity() {

    /**
     * Created in onCreate; any executeAPICall before onCreate throws
     * UninitializedPropertyAccessException because the field is lateinit.
     */
    private lateinit var compositeDisposable: CompositeDisposable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        compositeDisposable = CompositeDisposable()
    }

    override fun onStop() {
        super.onStop()
        // clear() disposes the running calls but keeps the container usable, so calls started
        // after a later onStart are still tracked.
        compositeDisposable.clear()
    }

    // IO API CALLS

    internal fun <T> executeAPICall(observable: Observable<T>,
                                    onNext: (T) -> Unit,
                                    onError: (Throwable) -> Unit) {
        // subscribeOn moves the upstream work to IO wherever it sits in the chain, while observeOn
        // makes both callbacks run on the main thread; failures are translated by
        // interpretAPIError first.
        compositeDisposable.add(observable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { onNext(it) },
                        { onError(interpretAPIError(it)) }
                )
        )
    }

    /**
     * Same threading as the Observable variant; the Completable only signals completion, so onNext
     * takes no value.
     */
    internal fun executeAPICall(completable: Completable,
                                onNext: () -> Unit,
                                onError: (Throwable) -> Unit) {
        compositeDisposable.add(completable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { onNext() },
                        { onError(interpretAPIError(it)) }
                )
        )
    }

    /**
     * Token requests use the identity server error translation, so 400 responses with an OAuth
     * error body become IdentityServerError types.
     */
    private fun <T> executeIdentityServerAPICall(observable: Observable<T>,
                                                 onNext: (T) -> Unit,
                                                 onError: (Throwable) -> Unit) {
        compositeDisposable.add(observable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        onNext,
                        { onError(interpretIdentityServerAPIError(it)) }
                )
        )
    }

    // END IO API CALLS

    // ACCESS TOKEN MANAGEMENT

    fun fetchAccessToken(context: AbstractSMASClientActivity,
                         onResult: (AccessToken) -> Unit,
                         onError: (Throwable) -> Unit,
                         username: String? = null,
                         password: String? = null) {

        // Only when both credentials are given is the password grant used; if either is null, the
        // request falls back to client_credentials.
        if (username != null && password != null) {
            val observable = ServiceGenerator.createAuthService(context.requestParameter)
                    .getNewAccessToken("password", AUDIENCE,
                            CLIENT_ID, CLIENT_SECRET, username, password)
                    .observeOn(AndroidSchedulers.mainThread())

            executeIdentityServerAPICall(observable, onResult, onError)
        } else {
            // The service is built from the given context's requestParameter, but the subscription
            // is held by this activity's disposable.
            ServiceGenerator.createAuthService(context.requestParameter)
                    .getNewAccessToken("client_credentials", AUDIENCE,
                            CLIENT_ID, CLIENT_SECRET)
                    .apply {
                        executeIdentityServerAPICall(this, onResult, onError)
                    }
        }
    }

    /**
     * A missing key yields null from getString, which Gson turns into null. Any parse exception
     * also gives null, so initAPIClientAsync fetches a fresh token instead of failing.
     */
    private fun loadAccessToken(): AccessToken? {
        return try {
            gson().fromJson(getSecurePreferences().getString(ACCESS_TOKEN_KEY, null), AccessToken::class.java)
        } catch (e: Exception) {
            null
        }
    }

    fun saveAccessToken(accessToken: AccessToken) {
        // apply() writes asynchronously; a loadAccessToken right after still sees the value
        // through the in-memory preferences.
        getSecurePreferences().edit().putString(ACCESS_TOKEN_KEY, gson().toJson(accessToken)).apply()
    }

    fun gson(): Gson {
        return smasClientApplication.gson
    }

    fun hasLogin(): Boolean {
        // Only the username is checked; the password is not consulted.
        return loadUsername() != null
    }

    fun loadUsername(): String? {
        return getSecurePreferences().getString(USERNAME_KEY, null)
    }

    fun loadPassword(): String? {
        return getSecurePreferences().getString(PASSWORD_KEY, null)
    }

    fun saveLogin(username: String, password: String) {
        getSecurePreferences().edit().putString(USERNAME_KEY, username).putString(PASSWORD_KEY, password).apply()
    }

    fun logout() {
        clearAccessToken()
        clearLogin()
    }

    private fun clearAccessToken() {
        getSecurePreferences().edit().remove(ACCESS_TOKEN_KEY).apply()
    }

    private fun clearLogin() {
        getSecurePreferences().edit().remove(USERNAME_KEY).remove(PASSWORD_KEY).apply()
    }

    // END ACCESS TOKEN MANAGEMENT

    val requestParameter: RequestParameter
        get() = smasClientApplication.requestParameter

    /**
     * Throws ClassCastException if the app's Application class is not SMASClientApplication.
     */
    private val smasClientApplication: SMASClientApplication
        get() = application as SMASClientApplication

    /**
     * The stored token is used as is. Only when none loads is a client_credentials token fetched
     * (no username or password is passed), saved, and then used to build the client.
     */
    internal fun initAPIClientAsync(onComplete: (InstaFleetUserAppApi) -> Unit,
                                    onError: (Throwable) -> Unit) {
        // apply returns the non-null token, so the elvis branch runs only when loadAccessToken
        // returned null.
        loadAccessToken()?.apply {
            onComplete(createAPIClient(this, onError))
        } ?: fetchAccessToken(
                this,
                {
                    saveAccessToken(it)
                    onComplete(createAPIClient(it, onError))
                },
                { onError(it) }
        )
    }

    private fun createAPIClient(accessToken: AccessToken, onError: (Throwable) -> Unit): InstaFleetUserAppApi {
        // onError is handed on to the generated client, so errors it reports reach the same caller
        // callback.
        return ServiceGenerator.createInstaFleetUserAppApi(requestParameter, accessToken, this) { onError(it) }
    }

    // ERROR HANDLING
    // CONVERT TO HUMAN READABLE MESSAGES DIRECTLY IF POSSIBLE

    private fun interpretAPIError(error: Throwable): Throwable {
        // For an HttpException the first step returns the parsed body, or null when the body is no
        // SMASError; then, as for other throwables, the connection check follows, and the error
        // passes through unchanged if nothing matches.
        return tryInterpretSMASError(error) ?: tryInterpretConnectionError(error) ?: error
    }

    /**
     * For HttpException the first step never returns null, so the status-code check in
     * tryInterpretConnectionError is reached only for non-HTTP errors here.
     */
    private fun interpretIdentityServerAPIError(error: Throwable): Throwable {
        return tryInterpretIdentityServerError(error) ?: tryInterpretConnectionError(error) ?: error
    }

    private fun tryInterpretIdentityServerError(error: Throwable): Error? {
        if (error is HttpException) {
            return try {
                val errorBody = error.response()?.errorBody()?.string()
                val identityServerError: IdentityServerError = gson().fromJson(errorBody, IdentityServerError::class.java)
                // An invalid_grant answer means bad credentials, so it is replaced by
                // WrongUsernameOrPasswordError; any other type is returned as parsed.
                if (identityServerError.error == IdentityServerErrorType.INVALID_GRANT) WrongUsernameOrPasswordError.fromIdentityServerError(identityServerError)
                else identityServerError
            } catch (ex: Exception) {
                // A null body or one Gson cannot read lands here and becomes a generic Error
                // carrying the exception text.
                Error(ex.toString())
            }
        } else {
            return null
        }
    }

    /**
     * An IOException is split by connectivity: offline gives NoInternetConnectionError, online
     * gives ServiceNotReachableError.
     */
    private fun tryInterpretConnectionError(error: Throwable): Error? {
        return when {
            (error is IOException) ->
                if (GeneralTools.isOnline(this)) ServiceNotReachableError()
                else NoInternetConnectionError()

            (error is HttpException) ->
                error.code().let {
                    // A 503 becomes InternalServerError(503); a 404 gives null, so the original
                    // HttpException passes through.
                    if (it >= 500) InternalServerError(it)
                    else null
                }

            else -> null
        }
    }

    private fun tryInterpretSMASError(error: Throwable): Error? {
        if (error is HttpException) {
            return try {
                val errorBody = error.response()?.errorBody()?.string()
                // origin keeps the HttpException so the status remains reachable. With no body,
                // setting origin on the null result throws and the catch returns null.
                gson().fromJson(errorBody, SMASError::class.java).apply { origin = error }
            } catch (ex: Exception) {
                null
            }
        } else {
            return null
        }
    }

    fun getDefaultMessageForError(error: Throwable): String? {
        // InternalServerError and WrongUsernameOrPasswordError have no branch here and fall to
        // error.message, unless they are subtypes of the listed classes.
        return when (error) {
            is IdentityServerError -> getMessageForIdentityServerError(error)
            is SMASError -> error.message
            is ServiceNotReachableError -> getString(R.string.general_service_not_reachable_message)
            is NoInternetConnectionError -> getString(R.string.general_device_offline_message)
            else -> error.message
        }
    }

    private fun getMessageForIdentityServerError(error: IdentityServerError): String {
        when (error.error) {
            IdentityServerErrorType.INVALID_TOKEN -> return getString(R.string.identity_server_not_authorized_message)
            IdentityServerErrorType.INVALID_CLIENT -> return getString(R.string.identity_server_client_invalid_message)
            IdentityServerErrorType.INVALID_GRANT -> return getString(R.string.identity_server_wrong_credentials_message)
            else -> return getString(R.string.identity_general_error_message) + " " + error.error
        }
    }
}
