package com.zendavio.smascorelib.entities.general

/**
 * @param code: the code of the currency, e.g. `USD` for the US dollar.
 * @param symbol: the symbol of the currency, e.g. $ for the US dollar in addition to the `USD` code.
 */
data class Currency(val code: String, val symbol: String) {
}
