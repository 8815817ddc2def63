// Stand-in for the identity SDK (camera capture and the vendor's service; not served by any registry; written
// from this app's callers).
package com.ixsafen.android.sdk.capture.barcode

import com.ixsafen.android.sdk.capture.utils.ImageUtils

/** Held by the capture presenter; the stand-in captures no frames, so no barcode is read. */
class BarcodeDetector(private val imageUtils: ImageUtils)
