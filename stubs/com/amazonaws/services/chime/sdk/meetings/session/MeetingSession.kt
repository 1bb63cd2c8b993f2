// Stand-in for the Amazon Chime SDK for Android (meetings.session), which no registry here serves:
// only what RNChime calls. A session's audio and video run in process; see AudioVideoFacade.
package com.amazonaws.services.chime.sdk.meetings.session

import android.content.Context
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoFacade
import com.amazonaws.services.chime.sdk.meetings.utils.logger.ConsoleLogger

interface MeetingSession {
  val audioVideo: AudioVideoFacade
}

class DefaultMeetingSession(configuration: MeetingSessionConfiguration, logger: ConsoleLogger, context: Context) : MeetingSession {
  override val audioVideo = AudioVideoFacade(configuration.credentials, context)
}

class MeetingSessionConfiguration(val meetingId: String, val credentials: MeetingSessionCredentials, val urls: MeetingSessionURLs)

class MeetingSessionCredentials(val attendeeId: String, val externalUserId: String, val joinToken: String)

class MeetingSessionURLs(
  val audioFallbackURL: String,
  val audioHostURL: String,
  val turnControlURL: String,
  val signalingURL: String,
  val urlRewriter: (String) -> String
)

fun defaultUrlRewriter(url: String): String = url

class MeetingSessionStatus(val statusCode: MeetingSessionStatusCode?)

enum class MeetingSessionStatusCode(val value: Int) {
  OK(0),
  AudioDisconnected(1)
}
