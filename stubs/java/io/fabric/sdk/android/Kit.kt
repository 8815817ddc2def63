// Stand-in for Fabric's Kit (io.fabric.sdk.android): not served by any registry; written from this
// app's callers. A kit is what Fabric.with starts.
package io.fabric.sdk.android

abstract class Kit
