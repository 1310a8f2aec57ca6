/*
 * Stand-in for the Aliyun player's AliPlayer (see stubs/aliyun-player/pom.xml): plays the URL source
 * with the platform MediaPlayer on the given Surface and reports prepared, first frame, buffering,
 * completion, errors and state changes through the SDK-shaped listeners. The scale mode and the
 * hardware-decoder switch are kept only: MediaPlayer draws into the Surface's size and picks its
 * decoders itself.
 */
package com.aliyun.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Surface;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.source.UrlSource;

public class AliPlayer {
    private final MediaPlayer player = new MediaPlayer();
    private boolean autoPlay;
    private boolean released;
    private IPlayer.ScaleMode scaleMode = IPlayer.ScaleMode.SCALE_ASPECT_FIT;
    private boolean hardwareDecoder = true;
    private IPlayer.OnPreparedListener preparedListener;
    private IPlayer.OnRenderingStartListener renderingStartListener;
    private IPlayer.OnErrorListener errorListener;
    private IPlayer.OnCompletionListener completionListener;
    private IPlayer.OnStateChangedListener stateChangedListener;
    private IPlayer.OnLoadingStatusListener loadingStatusListener;

    AliPlayer(Context context) {
        player.setOnPreparedListener(mp -> {
            state(IPlayer.prepared);
            if (preparedListener != null) preparedListener.onPrepared();
            if (autoPlay) start();
        });
        player.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && renderingStartListener != null) {
                renderingStartListener.onRenderingStart();
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && loadingStatusListener != null) {
                loadingStatusListener.onLoadingBegin();
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && loadingStatusListener != null) {
                loadingStatusListener.onLoadingEnd();
            }
            return true;
        });
        player.setOnBufferingUpdateListener((mp, percent) -> {
            // The second argument is always 0 in this stub, whereas the Aliyun player SDK passes
            // the current network speed there; the percent is MediaPlayer's buffering percentage
            // as is.
            if (loadingStatusListener != null) loadingStatusListener.onLoadingProgress(percent, 0f);
        });
        player.setOnCompletionListener(mp -> {
            state(IPlayer.completion);
            if (completionListener != null) completionListener.onCompletion();
        });
        player.setOnErrorListener((mp, what, extra) -> {
            state(IPlayer.error);
            if (errorListener != null) {
                // Every MediaPlayer failure maps to ERROR_UNKNOWN in this stub, with the
                // what/extra pair only in the message, whereas the SDK reports distinct error
                // codes.
                errorListener.onError(new ErrorInfo(ErrorInfo.ErrorCode.ERROR_UNKNOWN, "MediaPlayer error " + what + "/" + extra));
            }
            return true;
        });
    }

    public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }

    public void setMute(boolean mute) { player.setVolume(mute ? 0f : 1f, mute ? 0f : 1f); }

    public void setScaleMode(IPlayer.ScaleMode mode) { scaleMode = mode; }

    public void enableHardwareDecoder(boolean enable) { hardwareDecoder = enable; }

    public void setDataSource(UrlSource source) {
        try {
            player.setDataSource(source.getUri());
        } catch (java.io.IOException error) {
            throw new IllegalStateException(error);
        }
        state(IPlayer.initalized);
    }

    public void prepare() { player.prepareAsync(); }

    public void start() {
        player.start();
        state(IPlayer.started);
    }

    public void pause() {
        player.pause();
        state(IPlayer.paused);
    }

    public void setSurface(Surface surface) {
        if (!released) player.setSurface(surface);
    }

    /** MediaPlayer follows the Surface's new size by itself. */
    public void surfaceChanged() {}

    public void release() {
        if (released) return;
        released = true;
        player.release();
    }

    /**
     * This stub releases on the calling thread, unlike the SDK, whose releaseAsync does the
     * release away from the caller's thread.
     */
    public void releaseAsync() { release(); }

    public void setOnPreparedListener(IPlayer.OnPreparedListener listener) { preparedListener = listener; }

    public void setOnRenderingStartListener(IPlayer.OnRenderingStartListener listener) { renderingStartListener = listener; }

    public void setOnErrorListener(IPlayer.OnErrorListener listener) { errorListener = listener; }

    public void setOnCompletionListener(IPlayer.OnCompletionListener listener) { completionListener = listener; }

    public void setOnStateChangedListener(IPlayer.OnStateChangedListener listener) { stateChangedListener = listener; }

    public void setOnLoadingStatusListener(IPlayer.OnLoadingStatusListener listener) { loadingStatusListener = listener; }

    private void state(int newState) {
        if (stateChangedListener != null) stateChangedListener.onStateChanged(newState);
    }
}
