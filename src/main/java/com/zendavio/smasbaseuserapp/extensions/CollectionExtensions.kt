/*
 * Runs func on the first element of a non-null, non-empty collection and returns the receiver
 * unchanged.
 */
package com.zendavio.smasbaseuserapp.extensions

fun <E, T : Collection<E>> T?.firstIfExists(
    func: (E) -> Unit
): T? {
    this?.apply {
        if (this.isNotEmpty()) {
            // A null first element is skipped as well, since firstOrNull yields null.
            this.firstOrNull()?.let(func)
        }
    }
    return this
}
