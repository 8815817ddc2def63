/*
 * Empty interface that declares no members for implementers to provide.
 */
package com.ixsafen.android.sdk.capture.network

interface NetworkComponent
