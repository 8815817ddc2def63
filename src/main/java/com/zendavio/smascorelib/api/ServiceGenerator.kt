/*
 * Builds Retrofit services over OkHttp for the identity server and for the user-app API; both use
 * the base URL and headers of a RequestParameter. The user-app client adds a Bearer header from a
 * token variable, and its authenticator replaces that variable after a 401, so later requests on
 * that client use the refreshed token. The refresh goes through a plain auth service that has no
 * authenticator, so a refused token request cannot trigger another refresh.
 */
package com.zendavio.smascorelib.api

import com.zendavio.smascorelib.activities.AbstractSMASClientActivity
import com.zendavio.smascorelib.application.SMASClientApplication
import com.zendavio.smascorelib.entities.AccessToken
import com.zendavio.smascorelib.utils.RequestParameter
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import okhttp3.Authenticator
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

// The identity server client, sent by both AbstractSMASClientActivity.fetchAccessToken and the refresh here.
internal const val AUDIENCE = "https://identity-server.example"
internal const val CLIENT_ID = "YOUR_CLIENT_ID"
internal const val CLIENT_SECRET = "YOUR_CLIENT_SECRET"

/**
 * Builds the Retrofit clients: every request carries RequestParameter's headers, user-app API
 * requests also the access token.
 */
object ServiceGenerator {

    fun createAuthService(requestParameter: RequestParameter): AuthApi {
        return retrofit(requestParameter, httpClient(requestParameter).build()).create(AuthApi::class.java)
    }

    /**
     * When the API answers 401, a new token is fetched once (password grant with the stored
     * login, else client_credentials), saved through context and the request sent again; a
     * failure of that fetch goes to onError and the 401 to the caller.
     */
    fun createInstaFleetUserAppApi(requestParameter: RequestParameter,
                                   accessToken: AccessToken,
                                   context: AbstractSMASClientActivity,
                                   onError: (Throwable) -> Unit): InstaFleetUserAppApi {
        var token = accessToken.accessToken
        val client = httpClient(requestParameter)
                .addInterceptor { chain ->
                    chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
                }
                .authenticator(object : Authenticator {
                    override fun authenticate(route: Route?, response: Response): Request? {
                        // priorResponse is set when this 401 answers a retry, so a refreshed token
                        // that is refused too gives null and the caller receives that 401 instead
                        // of a loop.
                        if (response.priorResponse() != null) return null
                        return try {
                            val newToken = fetchAccessTokenSync(requestParameter, context)
                            context.saveAccessToken(newToken)
                            token = newToken.accessToken
                            // OkHttp sends the retry from inside its chain, below the application
                            // interceptors, so the Authorization header has to be set here; the
                            // other headers are already on response.request().
                            response.request().newBuilder().header("Authorization", "Bearer $token").build()
                        } catch (e: Exception) {
                            onError(e)
                            null
                        }
                    }
                })
                .build()
        return retrofit(requestParameter, client).create(InstaFleetUserAppApi::class.java)
    }

    private fun fetchAccessTokenSync(requestParameter: RequestParameter, context: AbstractSMASClientActivity): AccessToken {
        val authApi = createAuthService(requestParameter)
        val username = context.loadUsername()
        val password = context.loadPassword()
        val call = if (username != null && password != null) {
            authApi.getNewAccessTokenSync("password", AUDIENCE, CLIENT_ID, CLIENT_SECRET, username, password)
        } else {
            authApi.getNewAccessTokenSync("client_credentials", AUDIENCE, CLIENT_ID, CLIENT_SECRET)
        }
        val response = call.execute()
        // A non-2xx answer has no body, so it becomes an HttpException, which authenticate catches
        // and passes to onError.
        return response.body() ?: throw retrofit2.HttpException(response)
    }

    private fun httpClient(requestParameter: RequestParameter): OkHttpClient.Builder {
        return OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request().newBuilder()
            // Reads the map at request time, so headers added to the RequestParameter after the
            // client is built are still sent; header() replaces an earlier value of the same name.
            requestParameter.headers.forEach { (name, value) -> request.header(name, value) }
            chain.proceed(request.build())
        }
    }

    /**
     * Scalars first, so String bodies (business area, ixsafen check) are read as they are; every
     * other type falls through to Gson.
     */
    private fun retrofit(requestParameter: RequestParameter, client: OkHttpClient): Retrofit {
        // The RxJava2 adapter lets service methods return RxJava types.
        return Retrofit.Builder()
                .baseUrl(requestParameter.baseUrl)
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(SMASClientApplication.createGson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
    }
}
