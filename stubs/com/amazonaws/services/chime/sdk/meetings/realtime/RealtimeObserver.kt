// Stand-in for the Amazon Chime SDK for Android (meetings.realtime): the callbacks RNChime overrides.
package com.amazonaws.services.chime.sdk.meetings.realtime

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo
import com.amazonaws.services.chime.sdk.meetings.audiovideo.SignalUpdate
import com.amazonaws.services.chime.sdk.meetings.audiovideo.VolumeUpdate

/**
 * Receives realtime attendee, mute, signal and volume updates, each batched in an array.
 */
interface RealtimeObserver {
  fun onAttendeesDropped(attendeeInfo: Array<AttendeeInfo>)
  fun onAttendeesJoined(attendeeInfo: Array<AttendeeInfo>)
  fun onAttendeesLeft(attendeeInfo: Array<AttendeeInfo>)
  fun onAttendeesMuted(attendeeInfo: Array<AttendeeInfo>)
  fun onAttendeesUnmuted(attendeeInfo: Array<AttendeeInfo>)
  fun onSignalStrengthChanged(signalUpdates: Array<SignalUpdate>)
  fun onVolumeChanged(volumeUpdates: Array<VolumeUpdate>)
}
