package com.zendavio.androidtools.misc

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's stored state (access token, login, customer, configuration): a plain private
 * SharedPreferences file of its own name. Nothing is encrypted; the name only sets it apart.
 */
class SecurePreferences(context: Context) :
    SharedPreferences by context.getSharedPreferences("secure_preferences", Context.MODE_PRIVATE)
