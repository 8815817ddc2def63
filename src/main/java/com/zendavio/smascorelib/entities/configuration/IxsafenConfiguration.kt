/*
 * Settings whose values other classes can read but not change, apart from the public
 * facialSimilarity flag, which defaults to false.
 */
package com.zendavio.smascorelib.entities.configuration

class IxsafenConfiguration {
    var active: Boolean? = null
        private set
    var documentType: RegistrationConfigurationType? = null
        private set
    var facialSimilarity: Boolean = false
    var mobileSdkToken: String? = null
        private set
}
