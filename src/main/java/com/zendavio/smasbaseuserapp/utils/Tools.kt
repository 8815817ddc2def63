package com.zendavio.smasbaseuserapp.utils

import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.telephony.PhoneNumberUtils
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import java.util.Locale
import java.util.Random
import java.util.regex.Pattern

/**
 * Object with useful functions.
 */
object Tools {

    //random number generator
    private val random = Random()

    /**
     * Takes RRGGBBAA with an optional '#'. "#11223380" becomes "#80112233". Lengths other than 8
     * throw IllegalArgumentException.
     */
    fun parseRGBAColor(rgba: String): Int {
        val trimmedRgba = rgba.replace("#", "")
        if (trimmedRgba.length != 8)
            throw IllegalArgumentException("String is not an rgba value")

        // move the alpha part to the front (AARRGGBB)
        return Color.parseColor("#" + trimmedRgba.substring(6, 8) + trimmedRgba.substring(0, 6))
    }

    fun getColorWithAlpha(color: Int, ratio: Float): Int {
        // Scales the existing alpha rather than replacing it: alpha 200 with ratio 0.5 gives 100.
        val alpha = Math.round(Color.alpha(color) * ratio)
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        return Color.argb(alpha, r, g, b)
    }

    /**
     * Only the first character is upper-cased. Null or empty input gives "".
     */
    private fun capitalize(str: String?): String {
        if (str == null || str.isEmpty()) return ""
        val first = str[0]
        return if (Character.isUpperCase(first)) {
            str
        } else {
            Character.toUpperCase(first) + str.substring(1)
        }
    }

    /**
     * highExcl must exceed lowIncl or nextInt throws. (5, 10) yields 5 to 9.
     */
    fun generateRandomNumber(lowIncl: Int, highExcl: Int): Int {
        val range = highExcl - lowIncl
        return random.nextInt(range) + lowIncl
    }


    fun highlightWordsInString(text: String, highlightWords: String): SpannableStringBuilder {
        // split the keywords
        val delim = "\\|"
        // Keywords are '|'-separated, and trailing empty entries are dropped.
        val words = highlightWords.split(delim.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        //create a partial bold formatted span
        val spannableStr = SpannableStringBuilder(text)
        for (word in words) {
            // Each keyword is compiled as a regex, so characters like '.' or '(' act as pattern
            // syntax.
            val p = Pattern.compile(word)
            val m = p.matcher(text)
            while (m.find()) {
                val boldSpan = StyleSpan(Typeface.BOLD)
                spannableStr.setSpan(boldSpan, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return spannableStr;
    }

    /**
     * Formats a phone number according to the current locale.
     * @param number The phone number to format.
     * @return The formatted number, the number as given when the formatter can't format it, or an
     * empty string if no number is given
     */
    fun formatPhoneNumber(number: String?): String {
        if (number.isNullOrEmpty()) {
            return ""
        } else {
            val locale = Locale.getDefault()
            return PhoneNumberUtils.formatNumber(number, locale.country) ?: number
        }
    }

    /**
     * Returns the name of the device according to the device information.
     *
     * @return The name of the device.
     */
    val deviceName: String
        get() {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            // Case-sensitive check that avoids repeating the manufacturer. Model "abc 1" from
            // "abc" gives "Abc 1".
            return if (model.startsWith(manufacturer)) {
                capitalize(model)
            } else capitalize(manufacturer) + " " + model
        }


    val deviceBrand: String
        get() = capitalize(Build.MANUFACTURER)

    val deviceModel: String
        get() = capitalize(Build.MODEL)

}
