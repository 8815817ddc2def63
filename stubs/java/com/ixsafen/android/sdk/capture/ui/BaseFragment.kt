// Stand-in for the identity SDK (camera capture and the vendor's service; not served by any registry; written
// from this app's callers).
package com.ixsafen.android.sdk.capture.ui

import androidx.fragment.app.Fragment

/** Base of the SDK's screens. */
abstract class BaseFragment : Fragment()
