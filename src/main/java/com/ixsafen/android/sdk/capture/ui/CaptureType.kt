/*
 * Lists the three kinds of capture: face, document and video.
 */
package com.ixsafen.android.sdk.capture.ui

enum class CaptureType {
    FACE,
    DOCUMENT,
    VIDEO
}
