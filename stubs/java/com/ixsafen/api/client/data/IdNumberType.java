// Stand-in for the identity SDK (camera capture and the vendor's service; not served by any registry; written
// from this app's callers).
package com.ixsafen.api.client.data;

/** Kind of an {@link IdNumber}; the stand-in reads no id numbers, so it names no kinds. */
public enum IdNumberType {
}
