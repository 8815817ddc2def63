package com.zendavio.smascorelib.application

import androidx.multidex.MultiDexApplication
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.zendavio.smascorelib.utils.DateTimeTypeConverter
import com.zendavio.smascorelib.utils.RequestParameter
import org.joda.time.DateTime

/**
 * Base class to maintain global application state
 */
open class SMASClientApplication : MultiDexApplication() {

    lateinit var requestParameter: RequestParameter
    lateinit var gson: Gson

    override fun onCreate() {
        super.onCreate()
        // Built in onCreate, before any activity starts; reading gson earlier throws
        // UninitializedPropertyAccessException.
        gson = createGson()
    }

    companion object {
        /**
         * Static so callers without the Application can build it; the naming policy maps southWest
         * to the JSON key south_west.
         */
        fun createGson(): Gson {
            return GsonBuilder()
                // Serializes null values, which are otherwise omitted
                .serializeNulls()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                // Custom TypeAdapter to parse DateTime values
                .registerTypeAdapter(DateTime::class.java, DateTimeTypeConverter())
                .create()
        }
    }
}
