// Stand-in for the identity SDK (camera capture and the vendor's service; not served by any registry; written
// from this app's callers).
package com.ixsafen.android.sdk.capture.upload

import com.ixsafen.api.client.data.DocumentUpload
import com.ixsafen.api.client.data.LivePhotoUpload
import com.ixsafen.api.client.data.LiveVideoUpload

/** The uploads of one completed flow: each document side, and the face photo or video if asked for. */
class Captures(val documents: List<DocumentUpload>, val face: LivePhotoUpload?, val video: LiveVideoUpload?)
