// Stand-in for the identity SDK (camera capture and the vendor's service; not served by any registry; written
// from this app's callers).
package com.ixsafen.api.client.data

/**
 * The person the capture is for: the id the app's backend created, the region that holds the
 * data and the id numbers read from the documents (the stand-in reads none).
 */
class Applicant(val id: String, val region: Region, val idNumbers: List<IdNumber> = emptyList())
