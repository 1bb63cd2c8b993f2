// Stand-in for the Amazon Chime SDK for Android (meetings.device): the phone's audio and video devices.
package com.amazonaws.services.chime.sdk.meetings.device

/** A lower order is preferred. */
data class MediaDevice(val label: String, val type: MediaDeviceType, val order: Int)

enum class MediaDeviceType {
  AUDIO_WIRED_HEADSET,
  AUDIO_BUILTIN_SPEAKER,
  AUDIO_HANDSET,
  VIDEO_FRONT_CAMERA,
  VIDEO_BACK_CAMERA,
  OTHER
}

interface DeviceChangeObserver {
  fun onAudioDeviceChanged(freshAudioDeviceList: List<MediaDevice>)
}
