package com.tormelin.moboshort.core.http

/**
 * Runs at init, in the background: gets the gateway before the first request needs it.
 */
internal suspend fun initRequestTask() {
    VideoHttpRequest.checkGateway()
}
