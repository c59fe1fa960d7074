/*
 * Passed, with an optional message, from BoxService to the onServiceAlert of bound clients. There
 * is one constant for each start step that can fail.
 */
package io.nekohasekai.sfa.constant

/** Why the service could not start, as shown in the service error dialog. */
enum class Alert {
    EmptyConfiguration,
    StartCommandServer,
    CreateService,
    StartService,
}
