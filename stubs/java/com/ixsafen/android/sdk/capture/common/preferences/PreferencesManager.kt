// Stand-in for the identity SDK (camera capture and the vendor's service; not served by any registry; written
// from this app's callers).
package com.ixsafen.android.sdk.capture.common.preferences

/** Held by the capture presenter; the stand-in keeps nothing between flows. */
class PreferencesManager
