/*
 * Turns Chime SDK callbacks into changes to the shared singleton state or into named events sent
 * to JavaScript through the event emitter. Attendee callbacks edit per-attendee records in the
 * state map. Tile callbacks file each tile in the local, content or video slot, bind any view
 * already waiting for it, and flag the attendee as broadcasting. Session callbacks emit events; an
 * audio stop also removes observers, releases the shared lock and, on an abnormal status, starts
 * again. Device changes and audio starts both ask the module to reselect devices.
 */
package com.evrilin.upstream.RNChime

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoObserver
import com.amazonaws.services.chime.sdk.meetings.audiovideo.SignalUpdate
import com.amazonaws.services.chime.sdk.meetings.audiovideo.VolumeUpdate
import com.amazonaws.services.chime.sdk.meetings.audiovideo.metric.MetricsObserver
import com.amazonaws.services.chime.sdk.meetings.audiovideo.metric.ObservableMetric
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileObserver
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileState
import com.amazonaws.services.chime.sdk.meetings.device.DeviceChangeObserver
import com.amazonaws.services.chime.sdk.meetings.device.MediaDevice
import com.amazonaws.services.chime.sdk.meetings.realtime.RealtimeObserver
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionStatus
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionStatusCode
import com.facebook.react.bridge.Arguments
import java.util.Date

/**
 * One object implements all five observer interfaces. The emitter carries events to JavaScript,
 * and the module handles device reselection, observer removal and restart.
 */
class RNChimeMeetingObservers(
    private val eventEmitter: RNChimeEventEmitter,
    private val chimeModule: RNChimeModule
) : RealtimeObserver, AudioVideoObserver, VideoTileObserver, DeviceChangeObserver, MetricsObserver {
    /**
     * Marks each attendee as dropped and stamps the time. The lambda changes the record and
     * returns it, so updateUserState gets back the edited record.
     */
    override fun onAttendeesDropped(attendeeInfo: Array<AttendeeInfo>) {
        attendeeInfo.forEach { info ->
            RNChimeSharedState.sharedState.stateMap.updateUserState(info) { userState ->
                userState.dropped = true
                userState.droppedAt = Date()
                userState
            }
        }
    }

    /**
     * Joining clears both the dropped flag and its timestamp, so an attendee who drops and then
     * rejoins reads as present again.
     */
    override fun onAttendeesJoined(attendeeInfo: Array<AttendeeInfo>) {
        attendeeInfo.forEach { info ->
            RNChimeSharedState.sharedState.stateMap.updateUserState(info) { userState ->
                userState.dropped = false
                userState.droppedAt = null
                userState
            }
        }
    }

    /**
     * Unlike a drop, leaving removes the record outright instead of flagging it.
     */
    override fun onAttendeesLeft(attendeeInfo: Array<AttendeeInfo>) {
        attendeeInfo.forEach { info ->
            RNChimeSharedState.sharedState.stateMap.removeUserState(info)
        }
    }

    override fun onAttendeesMuted(attendeeInfo: Array<AttendeeInfo>) {
        attendeeInfo.forEach { info ->
            RNChimeSharedState.sharedState.stateMap.updateUserState(info) { userState ->
                userState.muted = true
                userState
            }
        }
    }

    override fun onAttendeesUnmuted(attendeeInfo: Array<AttendeeInfo>) {
        attendeeInfo.forEach { info ->
            RNChimeSharedState.sharedState.stateMap.updateUserState(info) { userState ->
                userState.muted = false
                userState
            }
        }
    }

    /**
     * Each update carries its own attendeeInfo, so one batch can change the signal strength of
     * several attendees.
     */
    override fun onSignalStrengthChanged(signalUpdates: Array<SignalUpdate>) {
        signalUpdates.forEach { update ->
            RNChimeSharedState.sharedState.stateMap.updateUserState(update.attendeeInfo) { userState ->
                userState.signalStrength = update.signalStrength
                userState
            }
        }
    }

    /**
     * Copies each attendee's latest volume level into their record.
     */
    override fun onVolumeChanged(volumeUpdates: Array<VolumeUpdate>) {
        volumeUpdates.forEach { update ->
            RNChimeSharedState.sharedState.stateMap.updateUserState(update.attendeeInfo) { userState ->
                userState.volumeLevel = update.volumeLevel
                userState
            }
        }
    }

    /**
     * A local tile goes into the single localVideoTile slot. A remote tile is keyed by attendee id
     * in the content map or the video map, so one attendee can hold one of each, and a newer tile
     * of the same kind replaces the older one.
     */
    override fun onVideoTileAdded(tileState: VideoTileState) {
        if (tileState.isLocalTile) {
            RNChimeSharedState.sharedState.localVideoTile = tileState
            RNChimeSharedState.sharedState.localVideoView?.bindView()
        } else {
            if (tileState.isContent) {
                RNChimeSharedState.sharedState.contentTileByChimeId[tileState.attendeeId] = tileState
            } else {
                RNChimeSharedState.sharedState.videoTileByChimeId[tileState.attendeeId] = tileState
            }

            // Binds only if a view was already registered for this attendee id; otherwise nothing
            // is bound here.
            RNChimeSharedState.sharedState.remoteVideoViewsByChimeId[tileState.attendeeId]?.bindView(tileState.attendeeId)
        }

        // Runs for local and remote tiles alike. An attendee with no record is skipped, and an
        // existing record is written back through setUserState after its edits.
        RNChimeSharedState.sharedState.stateMap.getUserState(tileState.attendeeId)?.let { userState ->
            userState.broadcastingVideo = true
            userState.isContent = tileState.isContent
            RNChimeSharedState.sharedState.stateMap.setUserState(tileState.attendeeId, userState)
        }
    }

    /**
     * A pause only flips the flags. The tile stays in its map and its view stays bound, and
     * isContent is reset to false whatever the tile's kind.
     */
    override fun onVideoTilePaused(tileState: VideoTileState) {
        RNChimeSharedState.sharedState.stateMap.getUserState(tileState.attendeeId)?.let { userState ->
            userState.broadcastingVideo = false
            userState.isContent = false
            RNChimeSharedState.sharedState.stateMap.setUserState(tileState.attendeeId, userState)
        }
    }

    override fun onVideoTileRemoved(tileState: VideoTileState) {
        // Unbinds by tileId before the map references are dropped; this does nothing if no session
        // is current.
        RNChimeSharedState.sharedState.currentMeetingSession?.audioVideo?.unbindVideoView(tileState.tileId)
        if (tileState.isLocalTile) {
            RNChimeSharedState.sharedState.localVideoTile = null
        } else {
            if (tileState.isContent) {
                RNChimeSharedState.sharedState.contentTileByChimeId.remove(tileState.attendeeId)
            } else {
                RNChimeSharedState.sharedState.videoTileByChimeId.remove(tileState.attendeeId)
            }
        }

        RNChimeSharedState.sharedState.stateMap.getUserState(tileState.attendeeId)?.let { userState ->
            userState.broadcastingVideo = false
            userState.isContent = false
            RNChimeSharedState.sharedState.stateMap.setUserState(tileState.attendeeId, userState)
        }
    }

    /**
     * Resuming restores the same flags that onVideoTileAdded sets, without touching the tile maps
     * or views.
     */
    override fun onVideoTileResumed(tileState: VideoTileState) {
        RNChimeSharedState.sharedState.stateMap.getUserState(tileState.attendeeId)?.let { userState ->
            userState.broadcastingVideo = true
            userState.isContent = tileState.isContent
            RNChimeSharedState.sharedState.stateMap.setUserState(tileState.attendeeId, userState)
        }
    }

    /**
     * The fresh device list is ignored; choosing a device is left to the module.
     */
    override fun onAudioDeviceChanged(freshAudioDeviceList: List<MediaDevice>) {
        chimeModule.autoselectDevicesSoon()
    }

    override fun onMetricsReceived(metrics: Map<ObservableMetric, Any>) {
        // Metric keys become strings for the bridge map, and the values pass through unchanged.
        eventEmitter.sendMessage("metricsDidReceive", Arguments.makeNativeMap(metrics.mapKeys { it.key.toString() }))
    }

    override fun onAudioSessionCancelledReconnect() {
        eventEmitter.sendMessage("audioSessionDidCancelReconnect", null)
    }

    override fun onAudioSessionDropped() {
        eventEmitter.sendMessage("audioSessionDidDrop", null)
    }

    override fun onAudioSessionStarted(reconnecting: Boolean) {
        // Runs on every start, reconnects included: it emits the event, reselects devices and
        // turns Voice Focus back on.
        eventEmitter.sendMessage("audioSessionDidStart", Arguments.makeNativeMap(mapOf("reconnecting" to reconnecting)))
        chimeModule.autoselectDevicesSoon()
        RNChimeSharedState.sharedState.currentMeetingSession?.audioVideo?.realtimeSetVoiceFocusEnabled(true)
    }

    override fun onAudioSessionStartedConnecting(reconnecting: Boolean) {
        eventEmitter.sendMessage("audioSessionDidStartConnecting", Arguments.makeNativeMap(mapOf("reconnecting" to reconnecting)))
    }

    override fun onAudioSessionStopped(sessionStatus: MeetingSessionStatus) {
        // A null statusCode is sent as 0.
        eventEmitter.sendMessage("audioSessionDidStopWithStatus", Arguments.makeNativeMap(mapOf("sessionStatus" to (sessionStatus.statusCode?.value ?: 0))))
        chimeModule.removeObservers()
        RNChimeSharedState.sharedState.lock.release()
        // Restart the session when it did not end normally
        if (sessionStatus.statusCode != MeetingSessionStatusCode.OK) {
            // A null statusCode also differs from OK, so it triggers a restart too. In every case
            // the status is emitted and cleanup runs before start is called.
            chimeModule.start()
        }
    }

    override fun onConnectionBecamePoor() {
        eventEmitter.sendMessage("connectionDidBecomePoor", null)
    }

    override fun onConnectionRecovered() {
        eventEmitter.sendMessage("connectionDidRecover", null)
    }

    override fun onVideoSessionStarted(sessionStatus: MeetingSessionStatus) {
        // Uses the same status encoding as the audio stop: the code's value, or 0 when it is null.
        eventEmitter.sendMessage("videoSessionDidStartWithStatus", Arguments.makeNativeMap(mapOf("sessionStatus" to (sessionStatus.statusCode?.value ?: 0))))
    }

    override fun onVideoSessionStartedConnecting() {
        eventEmitter.sendMessage("videoSessionDidStartConnecting", null)
    }

    override fun onVideoSessionStopped(sessionStatus: MeetingSessionStatus) {
        eventEmitter.sendMessage("videoSessionDidStopWithStatus", Arguments.makeNativeMap(mapOf("sessionStatus" to (sessionStatus.statusCode?.value ?: 0))))
    }

    /**
     * Size changes need no state update, so they are ignored.
     */
    override fun onVideoTileSizeChanged(tileState: VideoTileState) {
        // nop
    }

}
