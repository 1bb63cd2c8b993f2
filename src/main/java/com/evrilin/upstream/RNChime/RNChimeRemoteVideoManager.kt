package com.evrilin.upstream.RNChime

import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.DefaultVideoRenderView
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoScalingType
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * One manager instance serves every view of this type, so renderView holds only the most recently
 * created view.
 */
class RNChimeRemoteVideoManager: SimpleViewManager<DefaultVideoRenderView>() {
  private var chimeId: String? = null
  private var renderView: DefaultVideoRenderView? = null

  fun bindView() {
    val chimeId = this.chimeId ?: return
    
    // Registered before the view and tile checks, so the entry exists even when no binding happens
    // yet.
    RNChimeSharedState.sharedState.remoteVideoViewsByChimeId[chimeId] = this

    val renderView = this.renderView ?: return
    // Content share tiles take precedence over camera tiles
    val videoTile = (RNChimeSharedState.sharedState.contentTileByChimeId[chimeId]
      ?: RNChimeSharedState.sharedState.videoTileByChimeId[chimeId]) ?: return

    RNChimeSharedState.sharedState.currentMeetingSession?.audioVideo?.bindVideoView(renderView, videoTile.tileId)
    // Scaling is set only after a tile has been bound; an early return leaves it untouched.
    renderView.scalingType = VideoScalingType.AspectFit
  }

  override fun createViewInstance(reactContext: ThemedReactContext): DefaultVideoRenderView {
    val renderView = DefaultVideoRenderView(reactContext)
    this.renderView = renderView

    return renderView
  }

  @ReactProp(name = "androidIsOnTop")
  fun setIsOnTop(renderView: DefaultVideoRenderView, isOnTop: Boolean) {
    // Passed to the SurfaceView z-order flag, which puts this surface above other video surfaces.
    renderView.setZOrderMediaOverlay(isOnTop)
  }

  @ReactProp (name = "chimeId")
  fun setChimeId(renderView: DefaultVideoRenderView, chimeId: String?) {
    this.chimeId = chimeId
    // Binding is attempted on every id change, including a change to null, which returns at once.
    this.bindView()
  }

  override fun getName(): String {
    return "RNChimeRemoteVideo"
  }
}
