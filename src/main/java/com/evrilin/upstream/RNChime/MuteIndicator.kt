/*
 * Estimates local loudness by recording the microphone to /dev/null and sampling the recorder's
 * peak amplitude every 200 ms on a Timer thread. Each sample is stored as Low or Medium on the
 * current attendee's entry in the shared state map. Polling begins only after start() succeeds.
 * stop() cancels the timer and releases the recorder, so an instance cannot be restarted.
 */
package com.evrilin.upstream.RNChime

import android.media.MediaRecorder
import com.amazonaws.services.chime.sdk.meetings.audiovideo.VolumeLevel
import com.amazonaws.services.chime.sdk.meetings.utils.logger.ConsoleLogger
import com.amazonaws.services.chime.sdk.meetings.utils.logger.LogLevel
import com.evrilin.upstream.RNChime.RNChimeSharedState.Companion.sharedState
import java.util.Timer
import java.util.TimerTask
import kotlin.math.log10

class MuteIndicator {
  private val logger = ConsoleLogger(LogLevel.INFO)
  private val mediaRecorder = MediaRecorder()
  private val timer = Timer()
  private val pollTask = object : TimerTask() {
    override fun run() {

      // Only readings above -25 dB of full scale count as Medium; everything else, silence included, is Low.
      val volumeLevel: VolumeLevel = if (20 * log10(maxAmplitude / Short.MAX_VALUE.toDouble()) > -25) {
        VolumeLevel.Medium
      } else {
        VolumeLevel.Low
      }

      // maxAmplitude is read again here, so the logged value is a separate sample from the one
      // just classified.
      logger.info("RNChime", String.format("[MuteIndicator] getMaxAmplitude=%s", maxAmplitude))

      // Skipped when no connection is current or the attendee has no entry yet.
      sharedState.currentConnection?.attendeeId?.let { attendeeId ->
        val userState = sharedState.stateMap.getUserState(attendeeId)
        if (userState != null) {
          userState.volumeLevel = volumeLevel
          sharedState.stateMap.setUserState(attendeeId, userState)
        }
      }
    }
  }

  private val maxAmplitude: Int
    get() = mediaRecorder.maxAmplitude

  fun start() {

    logger.info("RNChime", "Starting...")

    // MediaRecorder requires these setters to run in this order before prepare().
    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
    mediaRecorder.setOutputFile("/dev/null")
    try {
      mediaRecorder.prepare()
      mediaRecorder.start()
    } catch (e: Exception) {
      // Without a recording microphone there is nothing to poll; stop() still releases the recorder.
      logger.error("RNChime", String.format("[MuteIndicator] failed to start: %s", e))
      return
    }

    timer.scheduleAtFixedRate(pollTask,0,200)
  }

  /**
   * mediaRecorder.stop() throws if recording never started; that exception is swallowed so reset
   * and release still run.
   */
  fun stop() {

    logger.info("RNChime", "Stopping...")
      try {
        pollTask.cancel()
        timer.cancel()

        try {
          mediaRecorder.stop()
        } catch (e: Exception) {
        }
        mediaRecorder.reset()
        mediaRecorder.release()

      } catch (e: Exception) {
      }
  }
}
