/*
 * Renders a drawable into a new ARGB_8888 bitmap of the requested size by stretching its bounds
 * over the whole canvas and drawing it once.
 */
package com.zendavio.smasbaseuserapp.extensions

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable

fun Drawable.toBitmap(widthPixels: Int, heightPixels: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    setBounds(0, 0, widthPixels, heightPixels)
    draw(canvas)
    return bitmap
}
