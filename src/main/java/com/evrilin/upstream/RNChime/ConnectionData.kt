/*
 * Holds one attendee's meeting join parameters along with role flags and upstream ids. The
 * sessionConfig property turns the Chime-specific subset into a MeetingSessionConfiguration, and
 * it is the only way the private fields are read.
 */
package com.evrilin.upstream.RNChime

import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionCredentials
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionURLs
import com.amazonaws.services.chime.sdk.meetings.session.defaultUrlRewriter

class ConnectionData(
  val isPublisher: Boolean,
  val enableVideo: Boolean,
  private val meetingId: String,
  val externalMeetingId: String,
  val mediaRegion: String,
  private val audioFallbackUrl: String,
  private val audioHostUrl: String,
  private val signalingUrl: String,
  private val turnControlUrl: String,
  val attendeeId: String,
  private val externalUserId: String,
  private val joinToken: String,
  val hostUpstreamId: String,
  val selfUpstreamId: String
  ) {

  /**
   * This is recomputed on each access, so every read builds a new configuration. The URL arguments
   * are positional Strings in MeetingSessionURLs order, which differs from this class's field
   * order.
   */
  val sessionConfig: MeetingSessionConfiguration
    get() = MeetingSessionConfiguration(
      meetingId,
      MeetingSessionCredentials(
        attendeeId,
        externalUserId,
        joinToken
      ),
      MeetingSessionURLs(
        audioFallbackUrl,
        audioHostUrl,
        turnControlUrl,
        signalingUrl,
        ::defaultUrlRewriter
      )
    )
}
