package com.evrilin.upstream.RNChime

import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.DefaultVideoRenderView
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoScalingType
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import java.util.concurrent.ConcurrentHashMap

/**
 * One manager instance serves every view of this type, so it keeps each view under its chimeId.
 */
class RNChimeRemoteVideoManager: SimpleViewManager<DefaultVideoRenderView>() {
  private val renderViewsByChimeId = ConcurrentHashMap<String, DefaultVideoRenderView>()

  fun bindView(chimeId: String) {
    // Registered before the view and tile checks, so the entry exists even when no binding happens
    // yet.
    RNChimeSharedState.sharedState.remoteVideoViewsByChimeId[chimeId] = this

    val renderView = renderViewsByChimeId[chimeId] ?: return
    // Content share tiles take precedence over camera tiles
    val videoTile = (RNChimeSharedState.sharedState.contentTileByChimeId[chimeId]
      ?: RNChimeSharedState.sharedState.videoTileByChimeId[chimeId]) ?: return

    RNChimeSharedState.sharedState.currentMeetingSession?.audioVideo?.bindVideoView(renderView, videoTile.tileId)
    // Scaling is set only after a tile has been bound; an early return leaves it untouched.
    renderView.scalingType = VideoScalingType.AspectFit
  }

  override fun createViewInstance(reactContext: ThemedReactContext): DefaultVideoRenderView {
    return DefaultVideoRenderView(reactContext)
  }

  @ReactProp(name = "androidIsOnTop")
  fun setIsOnTop(renderView: DefaultVideoRenderView, isOnTop: Boolean) {
    // Passed to the SurfaceView z-order flag, which puts this surface above other video surfaces.
    renderView.setZOrderMediaOverlay(isOnTop)
  }

  @ReactProp (name = "chimeId")
  fun setChimeId(renderView: DefaultVideoRenderView, chimeId: String?) {
    renderViewsByChimeId.values.remove(renderView)
    // Binding is attempted on every id change; a change to null only unlinks the view.
    chimeId ?: return
    renderViewsByChimeId[chimeId] = renderView
    this.bindView(chimeId)
  }

  override fun getName(): String {
    return "RNChimeRemoteVideo"
  }
}
