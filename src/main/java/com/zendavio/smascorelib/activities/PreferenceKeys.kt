/*
 * Preference keys for the stored access token and login, visible only inside this module.
 */
package com.zendavio.smascorelib.activities

/**
 * Changing this key leaves tokens stored under the old key unread, so the next start fetches and
 * saves a new one.
 */
internal const val ACCESS_TOKEN_KEY = "access_token_1"

internal const val USERNAME_KEY = "username"

internal const val PASSWORD_KEY = "password"
