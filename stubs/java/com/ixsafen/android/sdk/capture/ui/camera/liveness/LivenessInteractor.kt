// Stand-in for the identity SDK (camera capture and the vendor's service; not served by any registry; written
// from this app's callers).
package com.ixsafen.android.sdk.capture.ui.camera.liveness

/** Held by the capture presenter; the stand-in records no video, so it has no challenges to give. */
class LivenessInteractor
