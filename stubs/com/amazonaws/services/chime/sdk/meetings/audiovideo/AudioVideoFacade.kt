// Stand-in for the Amazon Chime SDK for Android (meetings.audiovideo), which no registry here serves.
// A session's audio and video do their work in process: the meeting service and the phone's microphone,
// speaker and camera behind them are played by the members under "The service's and the phone's side".
package com.amazonaws.services.chime.sdk.meetings.audiovideo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import com.amazonaws.services.chime.sdk.meetings.audiovideo.metric.MetricsObserver
import com.amazonaws.services.chime.sdk.meetings.audiovideo.metric.ObservableMetric
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.DefaultVideoRenderView
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileObserver
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileState
import com.amazonaws.services.chime.sdk.meetings.device.DeviceChangeObserver
import com.amazonaws.services.chime.sdk.meetings.device.MediaDevice
import com.amazonaws.services.chime.sdk.meetings.device.MediaDeviceType
import com.amazonaws.services.chime.sdk.meetings.realtime.RealtimeObserver
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionCredentials
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionStatus
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionStatusCode
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

data class AttendeeInfo(val attendeeId: String, val externalUserId: String)

data class SignalUpdate(val attendeeInfo: AttendeeInfo, val signalStrength: SignalStrength)

data class VolumeUpdate(val attendeeInfo: AttendeeInfo, val volumeLevel: VolumeLevel)

enum class SignalStrength(val value: Int) { None(0), Low(1), High(2) }

/**
 * Has no Muted level, unlike the SDK's VolumeLevel, which also has Muted with value -1.
 */
enum class VolumeLevel(val value: Int) { NotSpeaking(0), Low(1), Medium(2), High(3) }

interface AudioVideoObserver {
  fun onAudioSessionCancelledReconnect()
  fun onAudioSessionDropped()
  fun onAudioSessionStarted(reconnecting: Boolean)
  fun onAudioSessionStartedConnecting(reconnecting: Boolean)
  fun onAudioSessionStopped(sessionStatus: MeetingSessionStatus)
  fun onConnectionBecamePoor()
  fun onConnectionRecovered()
  fun onVideoSessionStarted(sessionStatus: MeetingSessionStatus)
  fun onVideoSessionStartedConnecting()
  fun onVideoSessionStopped(sessionStatus: MeetingSessionStatus)
}

/** Observers are notified over a copy of their set, since a callback may remove observers. */
class AudioVideoFacade(credentials: MeetingSessionCredentials, private val context: Context) {
  private val audioVideoObservers = CopyOnWriteArraySet<AudioVideoObserver>()
  private val realtimeObservers = CopyOnWriteArraySet<RealtimeObserver>()
  private val videoTileObservers = CopyOnWriteArraySet<VideoTileObserver>()
  private val deviceChangeObservers = CopyOnWriteArraySet<DeviceChangeObserver>()
  private val metricsObservers = CopyOnWriteArraySet<MetricsObserver>()
  private val self = AttendeeInfo(credentials.attendeeId, credentials.externalUserId)
  private val started = AtomicBoolean(false)
  private val nextTileId = AtomicInteger(1)
  private val cameras = listOf(
    MediaDevice("Front camera", MediaDeviceType.VIDEO_FRONT_CAMERA, 0),
    MediaDevice("Back camera", MediaDeviceType.VIDEO_BACK_CAMERA, 1))
  private val audioDevices = CopyOnWriteArrayList(listOf(
    MediaDevice("Speaker", MediaDeviceType.AUDIO_BUILTIN_SPEAKER, 1),
    MediaDevice("Handset", MediaDeviceType.AUDIO_HANDSET, 2)))
  @Volatile private var remoteVideo = false
  @Volatile private var localTile: VideoTileState? = null

  @Volatile var muted = false
    private set
  @Volatile var voiceFocusEnabled = false
    private set
  @Volatile var activeAudioDevice: MediaDevice? = null
    private set
  @Volatile var activeCamera: MediaDevice? = cameras[0]
    private set
  /** Which view shows which tile. */
  val boundVideoViews = ConcurrentHashMap<Int, DefaultVideoRenderView>()

  /** Connects audio and video; fails, as the phone would, without the microphone permission. */
  fun start() {
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      throw SecurityException("Recording audio needs the RECORD_AUDIO permission.")
    }
    started.set(true)
    audioVideoObservers.forEach { it.onAudioSessionStartedConnecting(false) }
    audioVideoObservers.forEach { it.onAudioSessionStarted(false) }
    audioVideoObservers.forEach { it.onVideoSessionStartedConnecting() }
    audioVideoObservers.forEach { it.onVideoSessionStarted(MeetingSessionStatus(MeetingSessionStatusCode.OK)) }
    realtimeObservers.forEach { it.onAttendeesJoined(arrayOf(self)) }
  }

  fun stop() = end(MeetingSessionStatusCode.OK)

  fun realtimeLocalMute() = setMuted(true)

  fun realtimeLocalUnmute() = setMuted(false)

  /** Returns whether the change succeeded, as the SDK's mute and unmute do. */
  private fun setMuted(muted: Boolean): Boolean {
    this.muted = muted
    realtimeObservers.forEach { if (muted) it.onAttendeesMuted(arrayOf(self)) else it.onAttendeesUnmuted(arrayOf(self)) }
    return true
  }

  /**
   * Returns nothing and always takes effect here, whereas the SDK's realtimeSetVoiceFocusEnabled
   * returns a Boolean saying whether the change succeeded.
   */
  fun realtimeSetVoiceFocusEnabled(enabled: Boolean) {
    voiceFocusEnabled = enabled
  }

  fun startLocalVideo() {
    if (localTile != null) return
    val tile = VideoTileState(nextTileId.getAndIncrement(), self.attendeeId, isLocalTile = true, isContent = false)
    localTile = tile
    videoTileObservers.forEach { it.onVideoTileAdded(tile) }
  }

  fun stopLocalVideo() {
    localTile?.let { removeVideoTile(it) }
    localTile = null
  }

  fun startRemoteVideo() {
    remoteVideo = true
  }

  fun bindVideoView(videoView: DefaultVideoRenderView, tileId: Int) {
    boundVideoViews[tileId] = videoView
  }

  fun unbindVideoView(tileId: Int) {
    boundVideoViews.remove(tileId)
  }

  fun listAudioDevices(): List<MediaDevice> = audioDevices.toList()

  fun chooseAudioDevice(mediaDevice: MediaDevice) {
    activeAudioDevice = mediaDevice
  }

  fun switchCamera() {
    activeCamera = if (activeCamera == cameras[0]) cameras[1] else cameras[0]
  }

  fun addAudioVideoObserver(observer: AudioVideoObserver) = audioVideoObservers.add(observer)
  fun removeAudioVideoObserver(observer: AudioVideoObserver) = audioVideoObservers.remove(observer)
  fun addRealtimeObserver(observer: RealtimeObserver) = realtimeObservers.add(observer)
  fun removeRealtimeObserver(observer: RealtimeObserver) = realtimeObservers.remove(observer)
  fun addVideoTileObserver(observer: VideoTileObserver) = videoTileObservers.add(observer)
  fun removeVideoTileObserver(observer: VideoTileObserver) = videoTileObservers.remove(observer)
  fun addDeviceChangeObserver(observer: DeviceChangeObserver) = deviceChangeObservers.add(observer)
  fun removeDeviceChangeObserver(observer: DeviceChangeObserver) = deviceChangeObservers.remove(observer)
  fun addMetricsObserver(observer: MetricsObserver) = metricsObservers.add(observer)
  fun removeMetricsObserver(observer: MetricsObserver) = metricsObservers.remove(observer)

  // The service's and the phone's side: what they send of their own accord, played by the example and tests.

  /** The other attendees: joining, leaving, dropping, muting, volume and signal updates. */
  fun fromService(event: (RealtimeObserver) -> Unit) = realtimeObservers.forEach(event)

  /** The connection: reconnects, drops, a poor or recovered connection. */
  fun fromConnection(event: (AudioVideoObserver) -> Unit) = audioVideoObservers.forEach(event)

  fun sendMetrics(metrics: Map<ObservableMetric, Any>) = metricsObservers.forEach { it.onMetricsReceived(metrics) }

  /** Another attendee's camera or content share; announced once remote video has started. */
  fun addRemoteVideoTile(attendeeId: String, isContent: Boolean): VideoTileState {
    val tile = VideoTileState(nextTileId.getAndIncrement(), attendeeId, isLocalTile = false, isContent = isContent)
    if (remoteVideo) videoTileObservers.forEach { it.onVideoTileAdded(tile) }
    return tile
  }

  fun pauseVideoTile(tile: VideoTileState) = videoTileObservers.forEach { it.onVideoTilePaused(tile) }

  fun resumeVideoTile(tile: VideoTileState) = videoTileObservers.forEach { it.onVideoTileResumed(tile) }

  fun removeVideoTile(tile: VideoTileState) = videoTileObservers.forEach { it.onVideoTileRemoved(tile) }

  fun plugHeadset() {
    audioDevices.add(MediaDevice("Wired headset", MediaDeviceType.AUDIO_WIRED_HEADSET, 0))
    deviceChangeObservers.forEach { it.onAudioDeviceChanged(listAudioDevices()) }
  }

  /** The session ends with [code]; a session that has stopped stays quiet. */
  fun end(code: MeetingSessionStatusCode) {
    if (!started.compareAndSet(true, false)) return
    audioVideoObservers.forEach { it.onVideoSessionStopped(MeetingSessionStatus(code)) }
    audioVideoObservers.forEach { it.onAudioSessionStopped(MeetingSessionStatus(code)) }
  }
}
