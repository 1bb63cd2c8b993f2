/*
 * Tests RNChimePackage end to end under Robolectric. The tests call the RNChime module and create
 * its views through a ReactHost, as JavaScript would, while the joined session's AudioVideoFacade
 * plays the meeting service, the connection and the phone's devices. Events the module sends are
 * collected as name and payload pairs. Several of them arrive from other threads, so the tests
 * poll for them with a five-second limit instead of reading them at once. Every test starts from a
 * new RNChimeSharedState, ends by leaving the meeting, and fails if any thread threw an uncaught
 * exception meanwhile.
 */
package com.evrilin.upstream.RNChime

import android.Manifest
import android.content.pm.PackageManager
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoFacade
import com.amazonaws.services.chime.sdk.meetings.audiovideo.SignalStrength
import com.amazonaws.services.chime.sdk.meetings.audiovideo.SignalUpdate
import com.amazonaws.services.chime.sdk.meetings.audiovideo.VolumeLevel
import com.amazonaws.services.chime.sdk.meetings.audiovideo.VolumeUpdate
import com.amazonaws.services.chime.sdk.meetings.audiovideo.metric.ObservableMetric
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.DefaultVideoRenderView
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoScalingType
import com.amazonaws.services.chime.sdk.meetings.device.MediaDevice
import com.amazonaws.services.chime.sdk.meetings.device.MediaDeviceType
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionStatusCode
import com.facebook.react.ReactActivity
import com.facebook.react.ReactHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class RNChimeTest {
  /**
   * The permissions joinMeeting must hold, in the order it requests them; the request test
   * compares against this exact list.
   */
  private val permissions = arrayOf(Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
  /**
   * Thread-safe, because the host's emitter callback can add events from timer or callback threads
   * while waitFor iterates the list.
   */
  private val events = CopyOnWriteArrayList<Pair<String, Any?>>()
  /**
   * Filled by the default uncaught-exception handler set in setUp, so a crash on a background
   * thread still fails the test in tearDown.
   */
  private val timerFailures = CopyOnWriteArrayList<Throwable>()
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var host: ReactHost
  private lateinit var activity: ReactActivity
  /**
   * Re-read on every access, so after a leave-and-join or a restart it gives the new session's
   * facade; tests that compare sessions copy the old one into a local first.
   */
  private val audioVideo: AudioVideoFacade
    get() = RNChimeSharedState.sharedState.currentMeetingSession!!.audioVideo

  @Before
  fun setUp() {
    // The shared state is a static singleton, so it is replaced here; otherwise a connection,
    // tiles or roster entries from the previous test would leak in.
    RNChimeSharedState.sharedState = RNChimeSharedState()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> timerFailures.add(e) }
    host = ReactHost(app, RNChimePackage()) { name, data -> events.add(name to data) }
    activity = Robolectric.buildActivity(ReactActivity::class.java).setup().get()
    host.resume(activity)
  }

  @After
  fun tearDown() {
    // Also runs for tests that never joined; the debug test shows leaveMeeting is accepted without
    // a meeting.
    host.call("RNChime", "leaveMeeting") // stops this test's mute indicator, which writes to the shared state
    assertEquals(listOf<Throwable>(), timerFailures)
  }

  /**
   * The arguments are positional and follow joinMeeting's parameter order; only isPublisher and
   * enableVideo vary between tests.
   */
  private fun join(isPublisher: Boolean = true, enableVideo: Boolean = true) {
    host.call("RNChime", "joinMeeting", isPublisher, enableVideo, "meeting-1", "external-1", "us-east-1",
      "fallback-url", "audio-host-url", "signaling-url", "turn-url", "attendee-self", "user:self-1", "token",
      "host-1", "self-1")
  }

  /**
   * Granting first means joinMeeting starts the session directly instead of asking the activity
   * for permissions, and waiting for audioSessionDidStart means the session and its observers
   * exist before the test goes on.
   */
  private fun joinGranted(isPublisher: Boolean = true, enableVideo: Boolean = true) {
    shadowOf(app).grantPermissions(*permissions)
    join(isPublisher, enableVideo)
    await("audioSessionDidStart")
  }

  /**
   * Polls every 20 ms and fails with an AssertionError once five seconds have passed without the
   * condition holding.
   */
  private fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5000
    while (!condition()) {
      if (System.currentTimeMillis() > deadline) fail("waited in vain for $what")
      Thread.sleep(20)
    }
  }

  private fun count(name: String) = events.count { it.first == name }

  /**
   * Returns the payload of the last matching event, not the first. After a restart, for example,
   * two audioSessionDidStart events exist and the newer one is returned.
   */
  private fun await(name: String, match: (Any?) -> Boolean = { true }): Any? {
    waitFor(name) { events.any { it.first == name && match(it.second) } }
    return events.last { it.first == name && match(it.second) }.second
  }

  /**
   * stateSync carries the roster as a list of per-attendee maps; match sees each sent roster until
   * one fits, so earlier snapshots don't fail the test.
   */
  @Suppress("UNCHECKED_CAST")
  private fun awaitRoster(match: (List<Map<String, Any?>>) -> Boolean) =
    await("stateSync") { match(it as List<Map<String, Any?>>) } as List<Map<String, Any?>>

  private fun attendee(id: String, externalUserId: String) = AttendeeInfo(id, externalUserId)

  @Test
  fun packageRegistersModuleAndViews() {
    val reactPackage = RNChimePackage()
    assertEquals(listOf("RNChime"), reactPackage.createNativeModules(host.context).map { it.getName() })
    assertEquals(listOf("RNChimeLocalVideo", "RNChimeRemoteVideo"), reactPackage.createViewManagers(host.context).map { it.getName() })
  }

  @Test
  fun joinWithPermissionsStartsAudioVideoAndStateSync() {
    joinGranted()
    // The connection is recorded from joinMeeting's attendee-id argument.
    assertEquals("attendee-self", RNChimeSharedState.sharedState.currentConnection!!.attendeeId)
    assertFalse(audioVideo.muted)
    await("selfDidUnmuteVideo") { it == mapOf("isMuted" to false) }
    // The facade's start announces only the local attendee, so the first roster holds just self.
    awaitRoster { roster -> roster.map { it["chimeId"] } == listOf("attendee-self") }
  }

  @Test
  fun joinAsksForPermissionsAndContinuesWhenAllAreGranted() {
    join()
    val request = shadowOf(activity).lastRequestedPermission
    assertEquals(permissions.toList(), request.requestedPermissions.toList())
    // Until the permission result comes back, no session is created.
    assertNull(RNChimeSharedState.sharedState.currentMeetingSession)

    // The shadow app is granted too, because the facade's start checks the real permission state,
    // not the result passed to the activity.
    shadowOf(app).grantPermissions(*permissions)
    activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(3) { PackageManager.PERMISSION_GRANTED })
    await("audioSessionDidStart")
    awaitRoster { roster -> roster.map { it["chimeId"] } == listOf("attendee-self") }
  }

  @Test
  fun oneDeniedPermissionSendsError() {
    join()
    val request = shadowOf(activity).lastRequestedPermission
    // Only the second of the three results is denied, which is enough to abort the join.
    activity.onRequestPermissionsResult(request.requestCode, permissions,
      intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
    assertEquals(mapOf("code" to 500, "message" to "Missing required permission."), await("error"))
    assertNull(RNChimeSharedState.sharedState.currentMeetingSession)
  }

  @Test
  fun failureWhileConnectingSendsError() {
    // Only the activity's result is faked here, and the app's permissions are left ungranted, so
    // the facade's start throws a SecurityException naming RECORD_AUDIO.
    join()
    // The host reports the request granted, but the phone still lacks the microphone permission.
    activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, permissions,
      IntArray(3) { PackageManager.PERMISSION_GRANTED })
    val error = await("error") as Map<*, *>
    assertEquals(500, error["code"])
    // The error message carries the exception's text, which is how RECORD_AUDIO gets into it.
    assertTrue((error["message"] as String).contains("RECORD_AUDIO"))
  }

  @Test
  fun leaveStopsSessionReleasesLockAndALaterJoinWorks() {
    joinGranted()
    val firstSession = audioVideo
    host.call("RNChime", "leaveMeeting")
    // leaveMeeting stops the session with status OK, which reaches JavaScript as 0.
    assertEquals(mapOf("sessionStatus" to 0), await("audioSessionDidStopWithStatus"))
    assertNull(RNChimeSharedState.sharedState.currentConnection)
    // The join lock's single permit is back, which is what lets the second join below proceed.
    assertEquals(1, RNChimeSharedState.sharedState.lock.availablePermits())
    // The first session's observers were removed on leave, so its metrics no longer produce an
    // event.
    firstSession.sendMetrics(mapOf(ObservableMetric.VideoSendBitrate to 1.0))
    assertEquals(0, count("metricsDidReceive"))

    // The permissions granted by joinGranted persist on the app, so this join starts without
    // another request.
    join()
    // The count is 2 because the first join already sent one audioSessionDidStart.
    waitFor("a second start") { count("audioSessionDidStart") == 2 }
    assertNotSame(firstSession, audioVideo)
  }

  @Test
  fun muteAndUnmuteOwnAudioWithIndicatorWhileMuted() {
    joinGranted()
    host.call("RNChime", "muteAudio")
    assertEquals(mapOf("isMuted" to true), await("selfDidMute"))
    assertTrue(audioVideo.muted)
    val self = RNChimeSharedState.sharedState.stateMap.getUserState("attendee-self")!!
    // While muted, the indicator keeps writing Low into self's volume level.
    waitFor("the silent microphone's level while muted") { self.volumeLevel == VolumeLevel.Low }

    host.call("RNChime", "unmuteAudio")
    assertEquals(mapOf("isMuted" to false), await("selfDidUnmute"))
    assertFalse(audioVideo.muted)
    // Waits out a poll that may have started just before unmute stopped the indicator, so the
    // reset below isn't overwritten by it.
    Thread.sleep(250) // a poll under way as the indicator stopped has ended
    self.volumeLevel = VolumeLevel.NotSpeaking
    Thread.sleep(500)
    // No write came in 500 ms, which shows the indicator stopped after unmuting.
    assertEquals(VolumeLevel.NotSpeaking, self.volumeLevel)
  }

  @Test
  fun listenerJoinsMutedAndCannotUnmute() {
    joinGranted(isPublisher = false)
    // A listener is muted during the join, not by a later call.
    assertEquals(mapOf("isMuted" to true), await("selfDidMute"))
    host.call("RNChime", "unmuteAudio")
    // The module ignores unmuteAudio for a listener, so neither the event nor the facade changes.
    assertEquals(0, count("selfDidUnmute"))
    assertTrue(audioVideo.muted)
  }

  @Test
  fun ownVideoStopsStartsAndMirrorsOnlyTheFrontCamera() {
    joinGranted()
    // The view is created after the join, yet it gets the existing local tile, so views must also
    // bind to tiles that already exist.
    val localView = host.createView("RNChimeLocalVideo") as DefaultVideoRenderView
    val localTile = RNChimeSharedState.sharedState.localVideoTile!!
    assertSame(localView, audioVideo.boundVideoViews[localTile.tileId])
    // The front camera is active at start, and its image is mirrored.
    assertTrue(localView.mirrored)

    host.call("RNChime", "stopLocalVideo")
    assertEquals(mapOf("isMuted" to true), await("selfDidMuteVideo"))
    // Stopping removes the tile, and the module forgets it.
    assertNull(RNChimeSharedState.sharedState.localVideoTile)
    host.call("RNChime", "startLocalVideo")
    // The count reaches 2 because the join already sent one selfDidUnmuteVideo.
    waitFor("video unmuted again") { count("selfDidUnmuteVideo") == 2 }
    // The restarted tile has a new id, but it is bound to the same local view.
    assertSame(localView, audioVideo.boundVideoViews[RNChimeSharedState.sharedState.localVideoTile!!.tileId])

    host.call("RNChime", "switchCamera")
    // On the back camera the mirror is turned off, and switching back turns it on again.
    assertFalse(localView.mirrored)
    host.call("RNChime", "switchCamera")
    assertTrue(localView.mirrored)
  }

  @Test
  fun listenerGetsNoLocalVideo() {
    joinGranted(isPublisher = false)
    host.call("RNChime", "startLocalVideo")
    // For a listener, startLocalVideo does nothing and sends no event.
    assertEquals(0, count("selfDidUnmuteVideo"))
    assertNull(RNChimeSharedState.sharedState.localVideoTile)
  }

  @Test
  fun audioDevicesListSelectAndAutoselect() {
    joinGranted()
    // Devices come back as label and type maps in the facade's order; the type is the enum
    // constant's name.
    assertEquals(listOf(mapOf("label" to "Speaker", "type" to "AUDIO_BUILTIN_SPEAKER"), mapOf("label" to "Handset", "type" to "AUDIO_HANDSET")),
      host.call("RNChime", "listAudioDevices"))
    // After start the module picks the best device: Speaker, with order 1, beats Handset with
    // order 2.
    waitFor("the best device chosen after start") { audioVideo.activeAudioDevice?.label == "Speaker" }
    // selectAudioDevice takes an index into that list and returns the chosen device; 1 gives
    // Handset.
    assertEquals(mapOf("label" to "Handset", "type" to "AUDIO_HANDSET"), host.call("RNChime", "selectAudioDevice", 1))
    assertEquals("Handset", audioVideo.activeAudioDevice?.label)

    // The headset has order 0, so the device-change callback makes it the best device and it is
    // chosen automatically.
    audioVideo.plugHeadset()
    waitFor("the headset chosen") { audioVideo.activeAudioDevice?.label == "Wired headset" }
  }

  @Test
  fun bestDeviceHasLowestOrderAndIsNeverOther() {
    val other = MediaDevice("Car", MediaDeviceType.OTHER, 0)
    val speaker = MediaDevice("Speaker", MediaDeviceType.AUDIO_BUILTIN_SPEAKER, 1)
    val handset = MediaDevice("Handset", MediaDeviceType.AUDIO_HANDSET, 2)
    // Other has the lowest order, 0, but OTHER is excluded, so Speaker (1) beats Handset (2).
    assertEquals(speaker, DevicesManager(listOf(handset, other, speaker)).bestAvailableDevice())
    // With only an OTHER device, there is no best device.
    assertNull(DevicesManager(listOf(other)).bestAvailableDevice())
  }

  @Test
  fun rosterChangesReachStateSync() {
    joinGranted()
    val host1 = attendee("attendee-host", "user:host-1")
    audioVideo.fromService { it.onAttendeesJoined(arrayOf(host1)) }
    audioVideo.fromService { it.onAttendeesMuted(arrayOf(host1)) }
    audioVideo.fromService { it.onVolumeChanged(arrayOf(VolumeUpdate(host1, VolumeLevel.High))) }
    audioVideo.fromService { it.onSignalStrengthChanged(arrayOf(SignalUpdate(host1, SignalStrength.Low))) }
    // The upstreamId host-1 comes from the external id user:host-1. Signal Low reaches JavaScript
    // as 1, and volume High counts as speaking.
    awaitRoster { roster ->
      roster.size == 2 && roster[1] == mapOf("chimeId" to "attendee-host", "upstreamId" to "host-1", "muted" to true,
        "signalStrength" to 1, "speaking" to true, "broadcastingVideo" to false, "isContent" to false, "dropped" to false)
    }
    audioVideo.fromService { it.onAttendeesDropped(arrayOf(host1)) }
    // A dropped attendee stays in the roster, marked dropped.
    awaitRoster { roster -> roster.size == 2 && roster[1]["dropped"] == true }
    audioVideo.fromService { it.onAttendeesLeft(arrayOf(host1)) }
    // Leaving removes the attendee, unlike dropping.
    awaitRoster { roster -> roster.map { it["chimeId"] } == listOf("attendee-self") }
  }

  @Test
  fun snapshotOrdersSelfThenHostThenActiveThenDroppedWithoutBots() {
    // Only the connection's self attendee id and the thirteenth argument, host-1, matter for
    // ordering; the rest are placeholders.
    RNChimeSharedState.sharedState.currentConnection = ConnectionData(true, false, "m", "e", "r", "a", "b", "c", "d",
      "attendee-self", "user:self-1", "t", "host-1", "self-1")
    val stateMap = RNChimeSharedState.sharedState.stateMap
    // Marks an attendee as dropped just now; the lambda returns the same state for updateUserState
    // to store.
    val drop: (UserState) -> UserState = { it.dropped = true; it.droppedAt = Date(); it }
    stateMap.updateUserState(attendee("a-dropped", "user:x")) { drop(it) }
    stateMap.updateUserState(attendee("a-host", "user:host-1")) { drop(it) }
    stateMap.updateUserState(attendee("a-active", "user:y")) { it }
    stateMap.updateUserState(attendee("a-bot", "bot:42")) { it }
    stateMap.updateUserState(attendee("attendee-self", "user:self-1")) { it }
    @Suppress("UNCHECKED_CAST")
    val order = stateMap.getSnapshot().map { (it as Map<String, Any?>)["chimeId"] }
    // The host comes second even though dropped, the bot with the bot: prefix is left out, and the
    // dropped attendee comes last.
    assertEquals(listOf("attendee-self", "a-host", "a-active", "a-dropped"), order)
  }

  @Test
  fun snapshotPrunesDroppedAfterTenSecondsAndClearsSpeakingAfterHalfSecond() {
    val stateMap = RNChimeSharedState.sharedState.stateMap
    // Dropped 10.5 seconds ago, past the ten-second limit, so the snapshot prunes it; a-recent
    // stays, not speaking.
    stateMap.updateUserState(attendee("a-old", "user:1")) { it.dropped = true; it.droppedAt = Date(Date().time - 10_500); it }
    stateMap.updateUserState(attendee("a-recent", "user:2")) { it.dropped = true; it.droppedAt = Date(); it }
    // Going from High to Low records when speaking stopped. a-quiet's stop time is then moved 600
    // ms back, past the half-second grace, while a-paused stopped just now and still counts as
    // speaking.
    stateMap.updateUserState(attendee("a-quiet", "user:3")) { it.volumeLevel = VolumeLevel.High; it.volumeLevel = VolumeLevel.Low; it }
    stateMap.updateUserState(attendee("a-paused", "user:4")) { it.volumeLevel = VolumeLevel.High; it.volumeLevel = VolumeLevel.Low; it }
    stateMap.getUserState("a-quiet")!!.lastStoppedSpeakingAt = Date(Date().time - 600)
    @Suppress("UNCHECKED_CAST")
    val speaking = stateMap.getSnapshot().associate { (it as Map<String, Any?>)["chimeId"] to it["speaking"] }
    assertEquals(mapOf("a-recent" to false, "a-quiet" to false, "a-paused" to true), speaking)
  }

  @Test
  fun videoTilesBindToViewsContentFirstAndUpdateRoster() {
    joinGranted()
    val remoteView = host.createView("RNChimeRemoteVideo") as DefaultVideoRenderView
    val guestView = host.createView("RNChimeRemoteVideo") as DefaultVideoRenderView
    // Views pick tiles by the attendee id in the chimeId prop, set here before any tile exists.
    host.setProp("RNChimeRemoteVideo", remoteView, "chimeId", "attendee-host")
    host.setProp("RNChimeRemoteVideo", guestView, "chimeId", "attendee-guest")
    host.setProp("RNChimeRemoteVideo", remoteView, "androidIsOnTop", true)
    // Reads SurfaceView's private requested sub-layer to check that androidIsOnTop changed the
    // surface's z-order.
    assertEquals(-1, ReflectionHelpers.getField<Int>(remoteView, "mRequestedSubLayer"))
    audioVideo.fromService { it.onAttendeesJoined(arrayOf(attendee("attendee-host", "user:host-1"))) }

    // The module started remote video during the join; otherwise the facade would not announce
    // this tile to observers.
    val camera = audioVideo.addRemoteVideoTile("attendee-host", isContent = false)
    assertSame(remoteView, audioVideo.boundVideoViews[camera.tileId])
    // Remote views show the whole frame instead of cropping it.
    assertEquals(VideoScalingType.AspectFit, remoteView.scalingType)
    assertSame(guestView, audioVideo.boundVideoViews[audioVideo.addRemoteVideoTile("attendee-guest", isContent = false).tileId])
    val content = audioVideo.addRemoteVideoTile("attendee-host", isContent = true)
    // The host's content share takes over the view that showed the host's camera.
    assertSame(remoteView, audioVideo.boundVideoViews[content.tileId])
    awaitRoster { it.size == 2 && it[1]["broadcastingVideo"] == true && it[1]["isContent"] == true }

    audioVideo.pauseVideoTile(content)
    // Pausing the content tile clears both broadcastingVideo and isContent in the roster, and
    // resuming restores them.
    awaitRoster { it.size == 2 && it[1]["broadcastingVideo"] == false && it[1]["isContent"] == false }
    audioVideo.resumeVideoTile(content)
    awaitRoster { it.size == 2 && it[1]["broadcastingVideo"] == true && it[1]["isContent"] == true }
    audioVideo.removeVideoTile(content)
    assertNull(audioVideo.boundVideoViews[content.tileId])
    // Removing the tile unbinds its view and drops the host's content-tile entry.
    assertNull(RNChimeSharedState.sharedState.contentTileByChimeId["attendee-host"])
    awaitRoster { it.size == 2 && it[1]["broadcastingVideo"] == false }
  }

  @Test
  fun sessionEventsReachJavaScript() {
    joinGranted()
    // The payloads of the first start's events say the session is not reconnecting.
    await("audioSessionDidStartConnecting") { it == mapOf("reconnecting" to false) }
    await("videoSessionDidStartConnecting")
    await("videoSessionDidStartWithStatus") { it == mapOf("sessionStatus" to 0) }
    // The module turns voice focus on after the session starts, not synchronously with the join.
    waitFor("voice focus") { audioVideo.voiceFocusEnabled }
    audioVideo.fromConnection { it.onAudioSessionStartedConnecting(true) }
    audioVideo.fromConnection { it.onAudioSessionStarted(true) }
    audioVideo.fromConnection { it.onAudioSessionDropped() }
    audioVideo.fromConnection { it.onAudioSessionCancelledReconnect() }
    audioVideo.fromConnection { it.onConnectionBecamePoor() }
    audioVideo.fromConnection { it.onConnectionRecovered() }
    audioVideo.sendMetrics(mapOf(ObservableMetric.AudioPacketLossPercent to 1.5))
    // The reconnecting flag is passed through to JavaScript.
    await("audioSessionDidStartConnecting") { it == mapOf("reconnecting" to true) }
    await("audioSessionDidStart") { it == mapOf("reconnecting" to true) }
    listOf("audioSessionDidDrop", "audioSessionDidCancelReconnect", "connectionDidBecomePoor", "connectionDidRecover").forEach { await(it) }
    // Metric names reach JavaScript as the enum constants' names, keyed to their values.
    assertEquals(mapOf("AudioPacketLossPercent" to 1.5), await("metricsDidReceive"))
    host.call("RNChime", "leaveMeeting")
    await("videoSessionDidStopWithStatus") { it == mapOf("sessionStatus" to 0) }
  }

  @Test
  fun stopWithFailureStatusRestartsSession() {
    joinGranted()
    val firstSession = audioVideo
    firstSession.end(MeetingSessionStatusCode.AudioDisconnected)
    // A failure code stops the session and reaches JavaScript as 1.
    assertEquals(mapOf("sessionStatus" to 1), await("audioSessionDidStopWithStatus"))
    // On a failure status the module starts a new session on its own; the count reaches 2 only
    // once that session has started.
    waitFor("a new session") { count("audioSessionDidStart") == 2 }
    assertNotSame(firstSession, audioVideo)
    // Voice focus is applied again to the new session.
    waitFor("voice focus on the new session") { audioVideo.voiceFocusEnabled }
  }

  @Test
  fun debugEventsOnlyWhileDebugIsOn() {
    host.call("RNChime", "setDebug", true)
    host.call("RNChime", "leaveMeeting")
    // While debug is on, each step is sent as a debug event: the call, then the disconnect it
    // leads to, each prefixed with @.
    assertEquals(listOf("@leaveMeeting", "@disconnect"), events.filter { it.first == "debug" }.map { it.second })
    host.call("RNChime", "setDebug", false)
    host.call("RNChime", "leaveMeeting")
    // After debug is turned off the count stays at 2, because this leave sent no debug event.
    assertEquals(2, count("debug"))
  }
}
