/*
 * Holds process-wide meeting state in one companion instance: the current session and connection,
 * tile states and view managers keyed by chimeId, and the attendee StateMap. The remote video
 * manager reads its tiles here and registers itself here.
 */
package com.evrilin.upstream.RNChime

import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileState
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSession
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore

class RNChimeSharedState(val lock: Semaphore = Semaphore(1)) {
  var currentMeetingSession: MeetingSession? = null
  var currentConnection: ConnectionData? = null
  val videoTileByChimeId: ConcurrentHashMap<String, VideoTileState> = ConcurrentHashMap()
  val contentTileByChimeId: ConcurrentHashMap<String, VideoTileState> = ConcurrentHashMap()
  var localVideoTile: VideoTileState? = null
  var localVideoView: RNChimeLocalVideoManager? = null
  val remoteVideoViewsByChimeId: ConcurrentHashMap<String, RNChimeRemoteVideoManager> = ConcurrentHashMap()
  var debug: Boolean = false
  val stateMap = StateMap()

  companion object {
    // This is a var, so callers can replace the whole instance, and code still holding the old
    // reference keeps the old state.
    var sharedState = RNChimeSharedState()
  }

}
