/*
 * Forwards queued local candidates as ice calls, skipping removed peers. The active flag is
 * checked again only after each receive returns.
 */
package org.obvivio.field

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.sendIceCandidates(engine: NativeLiveEngine) {
    while (isActive && engine.active) {
        val (peer, candidate) = engine.candidates.receive()
        if (!engine.peers.containsKey(peer)) continue
        val body = engine.body()
            .put("connectionId", peer)
            .put("candidate", candidate.sdp)
            .put("sdpMid", candidate.sdpMid)
            .put("sdpMLineIndex", candidate.sdpMLineIndex)
        engine.call("ice", body)
    }
}
