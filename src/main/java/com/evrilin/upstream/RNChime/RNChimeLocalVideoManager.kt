/*
 * Exposes a mirrored Chime video render view to React Native as RNChimeLocalVideo and binds it to
 * the current session's local video tile. The manager registers itself in shared state when
 * constructed, so other code can call bindView or setMirror later.
 */
package com.evrilin.upstream.RNChime

import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.DefaultVideoRenderView
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.evrilin.upstream.RNChime.RNChimeSharedState.Companion.sharedState

class RNChimeLocalVideoManager: SimpleViewManager<DefaultVideoRenderView>() {

    private var renderView: DefaultVideoRenderView? = null

    init {
        sharedState.localVideoView = this
    }

    override fun getName() = "RNChimeLocalVideo"

    /**
     * Only the most recently created view is kept in renderView, so bindView and setMirror act on
     * that view alone.
     */
    override fun createViewInstance(reactContext: ThemedReactContext): DefaultVideoRenderView {

        renderView = DefaultVideoRenderView(reactContext)
        renderView?.setMirror(true)

      bindView()

        return renderView as DefaultVideoRenderView
    }

    @ReactProp(name = "androidIsOnTop")
    fun setIsOnTop(renderView: DefaultVideoRenderView, isOnTop: Boolean) {
        renderView.setZOrderMediaOverlay(isOnTop)
    }

    fun bindView() {
        val view = renderView ?: return
        // Does nothing unless a view, a local tile and a current session all exist.
        sharedState.localVideoTile?.let { sharedState.currentMeetingSession?.audioVideo?.bindVideoView(view, it.tileId) }
    }

  fun setMirror(mirror: Boolean) {
    renderView?.setMirror(mirror)
  }
}
