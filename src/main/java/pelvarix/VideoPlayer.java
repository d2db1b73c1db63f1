/*
 * Extends MediaPlayer with flags the SDK can query instead of tracking player state itself. The
 * constructor installs its own prepared and completion listeners on the base class. These set the
 * flags and then forward to the listener a caller gave through the overridden setters, so a
 * caller's listener never displaces the flag updates.
 */
package pelvarix;

import android.media.MediaPlayer;
import android.view.Surface;

/** A MediaPlayer that knows whether it is prepared, has started, has completed and has a surface. */
public class VideoPlayer extends MediaPlayer {
    private boolean prepared = false;
    private boolean started = false;
    private boolean completed = false;
    private boolean surfaceSet = false;
    private OnPreparedListener preparedListener = null;
    private OnCompletionListener completionListener = null;

    public VideoPlayer() {
        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                prepared = true;
                if (preparedListener != null) {
                    preparedListener.onPrepared(mediaPlayer);
                }
            }
        });
        super.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                completed = true;
                if (completionListener != null) {
                    completionListener.onCompletion(mediaPlayer);
                }
            }
        });
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();
        started = true;
        completed = false;
    }

    @Override
    public void setSurface(Surface surface) {
        super.setSurface(surface);
        surfaceSet = surface != null;
    }

    public void stopPlayback() {
        stop();
        // After stop the player must be prepared again before it can start, so the prepared flag
        // is dropped here; started and completed keep their values.
        prepared = false;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean hasStarted() {
        return started;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean hasSurface() {
        return surfaceSet;
    }

    /** Video height over width. */
    public double getAspectRatio() {
        // For a 640 by 360 video this is 360 / 640 = 0.5625, so a view w pixels wide needs w ×
        // 0.5625 pixels of height for the picture.
        return (double) getVideoHeight() / getVideoWidth();
    }
}
