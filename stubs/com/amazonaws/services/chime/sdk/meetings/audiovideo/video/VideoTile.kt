// Stand-in for the Amazon Chime SDK for Android (meetings.audiovideo.video): video tiles and the view
// that shows one. No frames are rendered here; the view keeps what it was told.
package com.amazonaws.services.chime.sdk.meetings.audiovideo.video

import android.content.Context
import android.view.SurfaceView

data class VideoTileState(val tileId: Int, val attendeeId: String, val isLocalTile: Boolean, val isContent: Boolean)

interface VideoTileObserver {
  fun onVideoTileAdded(tileState: VideoTileState)
  fun onVideoTilePaused(tileState: VideoTileState)
  fun onVideoTileRemoved(tileState: VideoTileState)
  fun onVideoTileResumed(tileState: VideoTileState)
  fun onVideoTileSizeChanged(tileState: VideoTileState)
}

enum class VideoScalingType { AspectFill, AspectFit }

class DefaultVideoRenderView(context: Context) : SurfaceView(context) {
  var scalingType = VideoScalingType.AspectFill
  var mirrored = false
    private set

  fun setMirror(mirror: Boolean) {
    mirrored = mirror
  }
}
