/*
 * Picks a preferred media device from a fixed list.
 */
package com.evrilin.upstream.RNChime

import com.amazonaws.services.chime.sdk.meetings.device.MediaDevice
import com.amazonaws.services.chime.sdk.meetings.device.MediaDeviceType

class DevicesManager(private val devices: List<MediaDevice>) {

  fun bestAvailableDevice(): MediaDevice? {

    val availableDevices = devices.filter { it.type != MediaDeviceType.OTHER }

    // The lowest order wins, and ties go to the earlier device. The result is null when the list
    // is empty or holds only OTHER devices.
    return availableDevices.minByOrNull {
      it.order
    }
  }
}
