/*
 * Retrofit declarations for the connect/token endpoint; each one posts form-encoded fields and
 * parses the reply as an AccessToken. Each request comes in two shapes, client credentials alone
 * or with username and password added. Each shape has an RxJava Observable form and a Call form.
 * The path has no leading slash, so Retrofit resolves it against the base URL.
 */
package com.zendavio.smascorelib.api;

import com.zendavio.smascorelib.entities.AccessToken;

import io.reactivex.Observable;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface AuthApi {

    @FormUrlEncoded
    @POST("connect/token")
    Observable<AccessToken> getNewAccessToken(@Field("grant_type") String grantType, @Field("audience") String audience,
                                         @Field("client_id") String clientId, @Field("client_secret") String clientSecret);

    /**
     * Adds username and password to the same form; the field names follow the OAuth 2.0 token
     * request, and the caller picks a grant_type that matches.
     */
    @FormUrlEncoded
    @POST("connect/token")
    Observable<AccessToken> getNewAccessToken(@Field("grant_type") String grantType, @Field("audience") String audience,
                                         @Field("client_id") String clientId, @Field("client_secret") String clientSecret,
                                         @Field("username") String username, @Field("password") String password);

    /**
     * Returns a Retrofit Call that the caller can run with execute() on the current thread,
     * blocking until the token arrives instead of subscribing.
     */
    @FormUrlEncoded
    @POST("connect/token")
    Call<AccessToken> getNewAccessTokenSync(@Field("grant_type") String grantType, @Field("audience") String audience,
                                            @Field("client_id") String clientId, @Field("client_secret") String clientSecret);

    /**
     * Blocking form of the username and password request.
     */
    @FormUrlEncoded
    @POST("connect/token")
    Call<AccessToken> getNewAccessTokenSync(@Field("grant_type") String grantType, @Field("audience") String audience,
                                            @Field("client_id") String clientId, @Field("client_secret") String clientSecret,
                                            @Field("username") String username, @Field("password") String password);
}
