// Stand-in for the Amazon Chime SDK for Android (meetings.utils.logger): writes to Android's log.
package com.amazonaws.services.chime.sdk.meetings.utils.logger

import android.util.Log

enum class LogLevel { DEBUG, INFO }

class ConsoleLogger(private val level: LogLevel) {
  fun debug(tag: String, msg: String) {
    if (level <= LogLevel.DEBUG) Log.d(tag, msg)
  }

  fun info(tag: String, msg: String) {
    if (level <= LogLevel.INFO) Log.i(tag, msg)
  }

  fun error(tag: String, msg: String) {
    Log.e(tag, msg)
  }
}
