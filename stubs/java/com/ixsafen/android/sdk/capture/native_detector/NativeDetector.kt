// Stand-in for the identity SDK (camera capture and the vendor's service; not served by any registry; written
// from this app's callers).
package com.ixsafen.android.sdk.capture.native_detector

/** Held by the capture presenter and the validations; the stand-in captures no frames to examine. */
class NativeDetector
