// Stand-in for the identity SDK (camera capture and the vendor's service; not served by any registry; written
// from this app's callers).
package com.ixsafen.android.sdk.capture

/** Why the capture flow ended without captures. */
enum class ExitCode {
    USER_CANCELED,
    CAMERA_PERMISSION_DENIED
}
