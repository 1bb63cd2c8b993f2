/*
 * Drives RNChimePackage through one meeting under Robolectric, in the order React Native and its
 * JavaScript would. The three permissions are granted up front, so joinMeeting starts without
 * asking. A ReactHost wraps the package and prints each event it emits. The joined session's
 * facade then plays the meeting service, adding a host and the host's camera tile, and the program
 * prints which created view shows each tile.
 */
package com.evrilin.upstream.RNChime

import android.Manifest
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo
import com.facebook.react.ReactActivity
import com.facebook.react.ReactHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: RNChimePackage driven as React Native drives it, and JavaScript's calls in order.
 * Run with `mvn -B test -Dtest=HostExample`.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    val host = ReactHost(app, RNChimePackage()) { name, data -> println("event $name: $data") }
    host.resume(Robolectric.buildActivity(ReactActivity::class.java).setup().get())

    host.call("RNChime", "joinMeeting", true, true, "meeting-1", "external-meeting-1", "us-east-1",
      "wss://audio.example/fallback", "audio.example:3478", "wss://signal.example", "https://turn.example",
      "attendee-self", "user:self-1", "join-token", "host-1", "self-1")
    val localView = host.createView("RNChimeLocalVideo")
    val remoteView = host.createView("RNChimeRemoteVideo")
    // The chimeId prop is set before the host's tile exists, so the tile added below can find this
    // view.
    host.setProp("RNChimeRemoteVideo", remoteView, "chimeId", "attendee-host")

    val audioVideo = RNChimeSharedState.sharedState.currentMeetingSession!!.audioVideo
    audioVideo.fromService { it.onAttendeesJoined(arrayOf(AttendeeInfo("attendee-host", "user:host-1"))) }
    audioVideo.addRemoteVideoTile("attendee-host", isContent = false)
    audioVideo.boundVideoViews.forEach { (tileId, view) ->
      println("tile $tileId shows in ${if (view === localView) "RNChimeLocalVideo" else if (view === remoteView) "RNChimeRemoteVideo" else "another view"}")
    }
    println("listAudioDevices resolved: ${host.call("RNChime", "listAudioDevices")}")
    // Leaves the module's timed work room to emit events before muting.
    Thread.sleep(2500)

    host.call("RNChime", "muteAudio")
    Thread.sleep(600)
    host.call("RNChime", "unmuteAudio")
    host.call("RNChime", "leaveMeeting")
    Thread.sleep(600)
  }
}
