/*
 * Holds one attendee's live meeting status and serializes it for React Native. Setting volumeLevel
 * to Medium or louder sets speaking at once, while quieter levels only stamp
 * lastStoppedSpeakingAt. Speaking is cleared lazily when toWritableNativeMap runs. StateMap purges
 * a dropped user only if droppedAt is also set.
 */
package com.evrilin.upstream.RNChime

import com.amazonaws.services.chime.sdk.meetings.audiovideo.SignalStrength
import com.amazonaws.services.chime.sdk.meetings.audiovideo.VolumeLevel
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.common.MapBuilder
import java.util.Date

class UserState(val chimeId: String, val upstreamId: String, val bot: Boolean) {
  var muted   = false
  var signalStrength = SignalStrength.High
  var volumeLevel = VolumeLevel.NotSpeaking
    set(value) {
      if (value.value >= VolumeLevel.Medium.value) {
        this.speaking = true
        this.lastStoppedSpeakingAt = null
      } else {
        // Every quiet reading restamps the time, so a steady stream of low levels keeps pushing
        // the 500 ms window forward.
        this.lastStoppedSpeakingAt = Date()
      }

      field = value
    }
  var speaking = false
  var lastStoppedSpeakingAt: Date? = null
  var broadcastingVideo = false
  var isContent = false
  var dropped  = false
  var droppedAt: Date? = null

  // Clears the speaking flag once the user has been quiet for more than 500 ms
  private fun didStopSpeaking() {
    // For example, after going quiet at t=0, a snapshot at t=600 clears speaking, while one at
    // t=400 still reports it.
    if (this.speaking && this.lastStoppedSpeakingAt != null && Date().time - this.lastStoppedSpeakingAt!!.time > 500) {
      this.speaking = false
    }
  }

  // Dropped users are kept for 10 seconds before being removed
  fun shouldRemoveDropped(): Boolean {
    return this.dropped && this.droppedAt != null && Date().time - this.droppedAt!!.time > 10000
  }

  fun toWritableNativeMap(): WritableNativeMap {
    this.didStopSpeaking()
    return Arguments.makeNativeMap(
      MapBuilder.builder<String, Any>()
        .put("chimeId", chimeId)
        .put("upstreamId", upstreamId)
        .put("muted", muted)
        .put("signalStrength", signalStrength.value)
        .put("speaking", speaking)
        .put("broadcastingVideo", broadcastingVideo)
        .put("isContent", isContent)
        .put("dropped", dropped)
        .build()
    )
  }


}
