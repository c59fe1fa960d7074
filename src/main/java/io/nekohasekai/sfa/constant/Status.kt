/*
 * The life cycle of BoxService: Stopped, Starting, Started, Stopping, and back to Stopped.
 */
package io.nekohasekai.sfa.constant

enum class Status {
    Stopped,
    Starting,
    Started,
    Stopping,
}
