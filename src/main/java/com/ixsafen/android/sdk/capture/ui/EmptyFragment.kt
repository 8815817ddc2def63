/*
 * Fragment that only shows the ixsafen_fragment_empty layout and keeps no state.
 */
package com.ixsafen.android.sdk.capture.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ixsafen.android.sdk.capture.R

class EmptyFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Passing false for attachToRoot leaves it to the fragment manager to attach the view to
        // the container.
        return inflater.inflate(R.layout.ixsafen_fragment_empty, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
