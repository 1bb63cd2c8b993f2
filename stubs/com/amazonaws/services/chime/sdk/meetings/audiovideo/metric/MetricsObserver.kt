// Stand-in for the Amazon Chime SDK for Android (meetings.audiovideo.metric).
package com.amazonaws.services.chime.sdk.meetings.audiovideo.metric

enum class ObservableMetric {
  AudioPacketLossPercent,
  VideoSendBitrate
}

interface MetricsObserver {
  fun onMetricsReceived(metrics: Map<ObservableMetric, Any>)
}
