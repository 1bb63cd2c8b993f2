/*
 * Connects a React Native app to an Amazon Chime SDK meeting and reports what happens back to
 * JavaScript as named events. joinMeeting stores the join data in the shared RNChimeSharedState
 * singleton and starts a 500 ms state-sync broadcast. Once camera, microphone and audio-settings
 * permissions are granted, it calls connect. connect takes the shared lock, builds a
 * DefaultMeetingSession from the stored data, registers one observers object for every callback
 * kind, then starts audio and, when enabled, video. The audio, video and device methods act on the
 * session and connection held in shared state and do nothing when either is missing, so they
 * depend on joinMeeting having run first.
 */
package com.evrilin.upstream.RNChime

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.amazonaws.services.chime.sdk.meetings.device.MediaDeviceType
import com.amazonaws.services.chime.sdk.meetings.session.DefaultMeetingSession
import com.amazonaws.services.chime.sdk.meetings.utils.logger.ConsoleLogger
import com.amazonaws.services.chime.sdk.meetings.utils.logger.LogLevel
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.common.MapBuilder
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import java.util.Timer
import java.util.TimerTask

/**
 * Also serves as the PermissionListener handed to requestPermissions, so the grant result returns
 * to onRequestPermissionsResult.
 */
class RNChimeModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext),
        PermissionListener {
    companion object {
        /**
         * Tags the request made by joinMeeting; onRequestPermissionsResult ignores results
         * carrying any other code.
         */
        private const val WEBRTC_PERMISSION_REQUEST_CODE = 1
    }

    private val eventEmitter: RNChimeEventEmitter
    private val logger: ConsoleLogger
    private val meetingObservers: RNChimeMeetingObservers
    /**
     * muteAudio sets this to a started indicator when the mute succeeds and to null otherwise;
     * unmuteAudio and leaveMeeting stop it without clearing the field.
     */
    private var muteIndicator: MuteIndicator? = null

    /**
     * hasPermissionsAlready checks all three and joinMeeting requests them together; connect runs
     * only after every one is granted.
     */
    private val WEBRTC_PERMISSION = arrayOf(
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA)

    init {
        eventEmitter = RNChimeEventEmitter(reactContext)
        meetingObservers = RNChimeMeetingObservers(eventEmitter, this)
        logger = ConsoleLogger(LogLevel.INFO)
    }

    /**
     * Only when the shared debug flag is on: writes to the SDK console logger and forwards the
     * same text to JS as a "debug" event.
     */
    private fun debugMessage(message: String) {
        if (RNChimeSharedState.sharedState.debug) {
            logger.debug("RNChime", String.format("[DEBUG] %s", message))
            this.eventEmitter.sendMessage("debug", message)
        }
    }

    /**
     * Reports any exception to JS as an "error" event with the fixed code 500 and the localized
     * message, which may be null.
     */
    private fun handleError(error: Exception) {
        debugMessage(String.format("@handleError: %s)", error.localizedMessage))
        this.eventEmitter.sendMessage("error", Arguments.makeNativeMap(MapBuilder.of<String, Any?>(
                "code", 500,
                "message", error.localizedMessage)))
    }

    /**
     * False when no join data is stored, so calls made before joinMeeting or after leaveMeeting
     * behave as for a non-publisher.
     */
    private fun isPublisher(): Boolean {
        return RNChimeSharedState.sharedState.currentConnection?.isPublisher ?: false
    }

    @ReactMethod
    fun switchCamera() {
        RNChimeSharedState.sharedState.currentMeetingSession?.let { meetingSession ->
            meetingSession.audioVideo.switchCamera()
            // After the switch, the preview is mirrored only for the front camera; a null active
            // camera compares unequal, so mirroring is turned off.
            val isFrontCamera = meetingSession.audioVideo.activeCamera?.type == MediaDeviceType.VIDEO_FRONT_CAMERA
            RNChimeSharedState.sharedState.localVideoView?.setMirror(isFrontCamera)
        }
    }

    @ReactMethod
    fun setDebug(debugMode: Boolean) {
        RNChimeSharedState.sharedState.debug = debugMode
    }

    /**
     * Every string is force-unwrapped, so a null from JS throws before anything is stored; with no
     * attached activity the call does nothing.
     */
    @ReactMethod
    fun joinMeeting(
            isPublisher: Boolean,
            enableVideo: Boolean,
            meetingId: String?,
            externalMeetingId: String?,
            mediaRegion: String?,
            audioFallbackUrl: String?,
            audioHostUrl: String?,
            signalingUrl: String?,
            turnControlUrl: String?,
            attendeeId: String?,
            externalUserId: String?,
            joinToken: String?,
            hostUpstreamId: String?,
            selfUpstreamId: String?) {

        debugMessage("@joinMeeting")

        this.currentActivity?.let { activity ->
            RNChimeSharedState.sharedState.currentConnection = ConnectionData(
                    isPublisher = isPublisher,
                    enableVideo = enableVideo,
                    meetingId = meetingId!!,
                    externalMeetingId = externalMeetingId!!,
                    mediaRegion = mediaRegion!!,
                    audioFallbackUrl = audioFallbackUrl!!,
                    audioHostUrl = audioHostUrl!!,
                    signalingUrl = signalingUrl!!,
                    turnControlUrl = turnControlUrl!!,
                    attendeeId = attendeeId!!,
                    externalUserId = externalUserId!!,
                    joinToken = joinToken!!,
                    hostUpstreamId = hostUpstreamId!!,
                    selfUpstreamId = selfUpstreamId!!
            )

            /**
             * Setup a State timer to expose the state map
             */
            Timer().scheduleAtFixedRate(object : TimerTask() {
                // Runs on the timer's own thread every 500 ms, the first time at once, pushing a
                // snapshot of the shared state map to JS as "stateSync".
                override fun run() {
                    debugMessage("@stateSyncTimer event")
                    eventEmitter.sendMessage("stateSync", RNChimeSharedState.sharedState.stateMap.getSnapshot())
                }
            }, 0, 500)

            // Missing permissions end the call here. onRequestPermissionsResult calls connect()
            // once all are granted; the stateSync timer above runs on both paths.
            if (!hasPermissionsAlready()) {
                (activity as PermissionAwareActivity).requestPermissions(
                        WEBRTC_PERMISSION,
                        WEBRTC_PERMISSION_REQUEST_CODE,
                        this)
                return
            }

            connect()
        }
    }

    @ReactMethod
    fun leaveMeeting() {
        debugMessage("@leaveMeeting")
        // Clearing the join data first makes later start() and connect() calls return early; the
        // session object stays in shared state with its media stopped.
        RNChimeSharedState.sharedState.currentConnection = null
        muteIndicator?.stop()
        disconnect()
    }

    @ReactMethod
    fun startAudio() {
        debugMessage("@startAudio")
        RNChimeSharedState.sharedState.currentMeetingSession?.let { meetingSession ->
            meetingSession.audioVideo.start()
            // Non-publishers are muted right after start, so they join only listening; device
            // autoselection follows two seconds later.
            if (!isPublisher()) {
                muteAudio()
            }
            autoselectDevicesSoon()
        }
    }

    @ReactMethod
    fun startVideo() {
        debugMessage("@startVideo")
        RNChimeSharedState.sharedState.currentMeetingSession?.let { meetingSession ->
            RNChimeSharedState.sharedState.currentConnection?.let { connection ->
                meetingSession.audioVideo.startRemoteVideo()

                // Remote video has already started for every participant. These returns exit
                // startVideo, so only a publisher with video enabled reaches startLocalVideo.
                if (!connection.enableVideo) {
                    return
                }

                if (!isPublisher()) {
                    return
                }

                meetingSession.audioVideo.startLocalVideo()
                this.eventEmitter.sendMessage("selfDidUnmuteVideo", Arguments.makeNativeMap(mapOf(
                        "isMuted" to false
                )))
            }
        }
    }

    @ReactMethod
    fun startLocalVideo() {
        debugMessage("@startLocalVideo")
        RNChimeSharedState.sharedState.currentMeetingSession?.let { meetingSession ->
            RNChimeSharedState.sharedState.currentConnection?.let { connection ->

                if (!connection.enableVideo) {
                    return
                }

                // Same checks as startVideo, but remote video is left untouched.
                if (!isPublisher()) {
                    return
                }

                // Start publisher video.
                meetingSession.audioVideo.startLocalVideo()
                this.eventEmitter.sendMessage("selfDidUnmuteVideo", Arguments.makeNativeMap(mapOf(
                        "isMuted" to false
                )))
            }
        }
    }

    @ReactMethod
    fun stopLocalVideo() {
        debugMessage("@stopLocalVideo")
        RNChimeSharedState.sharedState.currentMeetingSession?.let {
            // Unlike the start methods, there is no publisher or enableVideo check, so the muted
            // event goes out whenever a session exists.
            it.audioVideo.stopLocalVideo()
            this.eventEmitter.sendMessage("selfDidMuteVideo", Arguments.makeNativeMap(mapOf(
                    "isMuted" to true
            )))
        }
    }

    @ReactMethod
    private fun muteAudio() {
        debugMessage("@muteAudio")
        RNChimeSharedState.sharedState.currentMeetingSession?.let { meetingSession ->
            val isMuted = meetingSession.audioVideo.realtimeLocalMute()
            // A fresh indicator each time: an instance starts only once.
            muteIndicator?.stop()
            // Only a successful mute (realtimeLocalMute returning true) gets a running indicator;
            // a failed one leaves the field null while "selfDidMute" reports isMuted false.
            muteIndicator = if (isMuted) MuteIndicator().apply { start() } else null
            this.eventEmitter.sendMessage("selfDidMute", Arguments.makeNativeMap(mapOf(
                    "isMuted" to isMuted
            )))
        }
    }

    @ReactMethod
    private fun unmuteAudio() {
        debugMessage("@unmuteAudio")

        // Non-publishers return here without touching the indicator or the session.
        if (!isPublisher()) {
            return
        }

        muteIndicator?.stop()
        RNChimeSharedState.sharedState.currentMeetingSession?.let { meetingSession ->
            val isMuted = !meetingSession.audioVideo.realtimeLocalUnmute()
            this.eventEmitter.sendMessage("selfDidUnmute", Arguments.makeNativeMap(mapOf(
                    "isMuted" to isMuted
            )))
        }
    }

    /**
     * Shared by joinMeeting, the permission result and the start() timer; it always allows a
     * retry.
     */
    private fun connect() {
        debugMessage("@connect()")
        connect(true)
    }

    private fun connect(autoRetry: Boolean) {
        debugMessage(String.format("@connect(autoRetry: %s)", autoRetry))
        // The shared lock keeps two connects from building sessions at once. If the lock is taken,
        // start() stops media and calls connect() again after one second. That call also retries,
        // so attempts repeat about every second until the lock is free or the join data is
        // cleared.
        if (!RNChimeSharedState.sharedState.lock.tryAcquire()) {
            debugMessage("@connect: Failed to obtain lock")
            if (autoRetry) {
                start()
            }
            return
        }

        val connection = RNChimeSharedState.sharedState.currentConnection
        if (connection == null) {
            debugMessage("@start: no connection data")
            // With no join data nothing can be built, so the permit is returned; on every other
            // path this method returns with the permit still taken.
            RNChimeSharedState.sharedState.lock.release()
            return
        }

        // The map is cleared before the new session exists, so stateSync snapshots start empty for
        // this attempt.
        RNChimeSharedState.sharedState.stateMap.reset()
        this.currentActivity?.let { activity ->
            RNChimeSharedState.sharedState.currentMeetingSession?.let { session ->
                session.audioVideo.stop()
                RNChimeSharedState.sharedState.currentMeetingSession = null
            }

            try {
                RNChimeSharedState.sharedState.currentMeetingSession = DefaultMeetingSession(
                    connection.sessionConfig, logger, activity.applicationContext)

                // Observers are attached before audio starts, so the new session's first callbacks
                // already reach them.
                setupObservers()

                startAudio()

                // Besides repeating startVideo's own check, this also skips starting remote video
                // when video is disabled.
                if (connection.enableVideo) {
                    startVideo()
                }
            } catch (error: Exception) {
                handleError(error)
            }
        }
    }

    /**
     * Stops the current media now and reconnects on a timer thread one second later; with no join
     * data it does nothing.
     */
    fun start() {
        if (RNChimeSharedState.sharedState.currentConnection == null) {
            debugMessage("@start: No connection data")
            return
        }

        debugMessage("@start: Scheduling connection +1s")
        disconnect()
        Timer().schedule(object : TimerTask() {
            override fun run() {
                connect()
            }
        }, 1000)
    }

    /**
     * Stops media but leaves the session and its observers in shared state; connect later replaces
     * the session.
     */
    private fun disconnect() {
        debugMessage("@disconnect")
        RNChimeSharedState.sharedState.currentMeetingSession?.audioVideo?.stop()
    }

    /**
     * removeObservers undoes each of these registrations with the same object.
     */
    private fun setupObservers() {
        debugMessage("@setupObservers")
        RNChimeSharedState.sharedState.currentMeetingSession?.audioVideo?.let { audioVideo ->
            audioVideo.addAudioVideoObserver(meetingObservers)
            audioVideo.addRealtimeObserver(meetingObservers)
            audioVideo.addVideoTileObserver(meetingObservers)
            audioVideo.addDeviceChangeObserver(meetingObservers)
            audioVideo.addMetricsObserver(meetingObservers)
        }
    }

    fun removeObservers() {
        debugMessage("@removeObservers")
        RNChimeSharedState.sharedState.currentMeetingSession?.audioVideo?.let { audioVideo ->
            audioVideo.removeAudioVideoObserver(meetingObservers)
            audioVideo.removeRealtimeObserver(meetingObservers)
            audioVideo.removeVideoTileObserver(meetingObservers)
            audioVideo.removeDeviceChangeObserver(meetingObservers)
            audioVideo.removeMetricsObserver(meetingObservers)
        }
    }

    /**
     * Automatically attempts to setup the optimal audio device after two seconds.
     */
    fun autoselectDevicesSoon() {
        debugMessage("@autoselectDevicesSoon")
        Timer().schedule(object : TimerTask() {
            override fun run() {
                autoselectDevices()
            }
        }, 2000)
    }

    fun autoselectDevices() {
        debugMessage("@autoselectDevices")
        RNChimeSharedState.sharedState.currentMeetingSession?.let { meetingSession ->
            val devices = meetingSession.audioVideo.listAudioDevices()
            debugMessage("Found devices: ${devices.joinToString(", ") { it.label }}")

            val optimalDevice = DevicesManager(devices).bestAvailableDevice()

            // A null choice leaves the current audio route unchanged.
            if (optimalDevice == null) {
                debugMessage("No AV devices found!")
                return
            }

            meetingSession.audioVideo.chooseAudioDevice(optimalDevice)
        }
    }

    // Utils
    /**
     * Lists audio devices.
     */
    @ReactMethod
    fun listAudioDevices(promise : Promise) {
        // Resolves with an empty array when no session exists; map is used only for the pushes it
        // makes.
        val devices = Arguments.createArray()

        RNChimeSharedState.sharedState.currentMeetingSession?.let { meetingSession ->
            meetingSession.audioVideo.listAudioDevices().map {
                devices.pushMap(Arguments.makeNativeMap(mapOf(
                        "label" to it.label,
                        "type" to it.type.toString()
                )))
            }
        }

        promise.resolve(devices)
    }

    /**
     * Select Audio Device
     */
    @ReactMethod
    fun selectAudioDevice(index: Int, promise : Promise) {
        RNChimeSharedState.sharedState.currentMeetingSession?.let { meetingSession ->
            meetingSession.audioVideo.listAudioDevices()[index].let { device ->
                meetingSession.audioVideo.chooseAudioDevice(device)
                promise.resolve(Arguments.makeNativeMap(mapOf(
                        "label" to device.label,
                        "type" to device.type.toString()
                )))
            }
        }

        // With no session the promise resolves to false.
        promise.resolve(false)
    }

    // WebRTC permission helpers
    private fun hasPermissionsAlready(): Boolean {
        // With no attached activity nothing can be checked, so permissions are reported as
        // missing.
        val activity = this.currentActivity

        if (activity != null) {
            for (permission in WEBRTC_PERMISSION) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }

            return true
        }

        return false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        if (requestCode != WEBRTC_PERMISSION_REQUEST_CODE) {
            return false
        }

        return when {
            // A single denial ends the join with an error event and no connect. If nothing is
            // denied, including an empty result array, connect() runs.
            grantResults.any { it == PackageManager.PERMISSION_DENIED } -> {
                handleError(Exception("Missing required permission."))
                false
            }
            else -> {
                connect()
                true
            }
        }
    }

    /**
     * JavaScript looks the module up by this name.
     */
    override fun getName(): String {
        return "RNChime"
    }
}
