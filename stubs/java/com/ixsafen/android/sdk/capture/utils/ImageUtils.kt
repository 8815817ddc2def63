// Stand-in for the identity SDK (camera capture and the vendor's service; not served by any registry; written
// from this app's callers).
package com.ixsafen.android.sdk.capture.utils

/** Held by the barcode detector; the stand-in captures no images to convert. */
class ImageUtils
