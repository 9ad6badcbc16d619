/*
 * Wraps the platform MediaPlayer so its playback state can be read back, which the superclass does
 * not expose. Each state-changing call records the matching state constant and then passes on to
 * the superclass. The player's own callbacks record states for events that arrive later: prepared,
 * completion and error. The instance registers itself as the superclass listener, keeps client
 * listeners in its own fields and forwards each callback after updating state, while a static
 * reference allows one live player at a time.
 */
package com.google.apps.dots.android.dotslib.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;

import java.io.FileDescriptor;
import java.io.IOException;

public class ManagedMediaPlayer extends MediaPlayer implements OnBufferingUpdateListener,
    OnCompletionListener, OnErrorListener, OnPreparedListener {

  // States
  public static final int RELEASED = 0;
  public static final int IDLE = 1;
  public static final int INITIALIZED = 2;
  public static final int PREPARING = 3;
  public static final int PREPARED = 4;
  public static final int STARTED = 5;
  public static final int PAUSED = 6;
  public static final int STOPPED = 7;
  public static final int PLAYBACK_COMPLETED = 8;
  public static final int ERROR = 9;

  private OnBufferingUpdateListener onBufferingUpdateListener;
  private OnCompletionListener onCompletionListener;
  private OnErrorListener onErrorListener;
  private OnPreparedListener onPreparedListener;
  private OnReleaseListener onReleaseListener;
  /**
   * Last percent reported by onBufferingUpdate; it stays 0 until the first buffering callback.
   */
  private int bufferPercent = 0;
  private int state = IDLE;

  private static ManagedMediaPlayer currentInstance;

  public interface OnReleaseListener {
    public void onRelease();
  }

  /**
   * Asking for a player releases the previous one first, so a caller still holding the old
   * reference sees isReleased() return true.
   */
  public static ManagedMediaPlayer getInstance() {
    if (currentInstance != null) {
      // Only one ManagedMediaPlayer is allowed to exist at a time.
      currentInstance.release();
      currentInstance = null;
    }
    currentInstance = new ManagedMediaPlayer();
    return currentInstance;
  }

  /**
   * Private, so instances come only from getInstance. The listeners are installed through super
   * because the overridden setters below only store client listeners and never reach the
   * framework.
   */
  private ManagedMediaPlayer() {
    super();
    super.setOnPreparedListener(this);
    super.setOnErrorListener(this);
    super.setOnCompletionListener(this);
    super.setOnBufferingUpdateListener(this);
  }

  public int getBufferPercent() {
    return bufferPercent;
  }

  public int getState() {
    return state;
  }

  public boolean isReleased() {
    return state == RELEASED;
  }

  @Override
  public void onBufferingUpdate(MediaPlayer mp, int percent) {
    bufferPercent = percent;
    if (onBufferingUpdateListener != null) {
      onBufferingUpdateListener.onBufferingUpdate(mp, percent);
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    state = PLAYBACK_COMPLETED;
    if (onCompletionListener != null) {
      onCompletionListener.onCompletion(mp);
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    state = ERROR;
    // Returning false when no client listener is set marks the error as unhandled; the platform
    // then calls onCompletion, which replaces ERROR with PLAYBACK_COMPLETED.
    return (onErrorListener == null ? false : onErrorListener.onError(mp, what, extra));
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    state = PREPARED;
    if (onPreparedListener != null) {
      onPreparedListener.onPrepared(mp);
    }
  }

  @Override
  public void pause() throws IllegalStateException {
    state = PAUSED;
    super.pause();
  }

  @Override
  public void prepare() throws IOException, IllegalStateException {
    // The synchronous prepare sets PREPARED up front, whereas after prepareAsync the state stays
    // PREPARING until onPrepared arrives.
    state = PREPARED;
    super.prepare();
  }

  @Override
  public void prepareAsync() throws IllegalStateException {
    state = PREPARING;
    super.prepareAsync();
  }

  @Override
  public void release() {
    // The release listener runs before the native player is freed, while state already reads
    // RELEASED.
    state = RELEASED;
    if (onReleaseListener != null) {
      onReleaseListener.onRelease();
    }
    super.release();
    // Releasing an older player leaves a newer current instance registered.
    if (this == currentInstance) {
      currentInstance = null;
    }
  }

  @Override
  public void reset() {
    super.reset();
    // A released player stays RELEASED; any other state returns to IDLE.
    if (state != RELEASED) {
      state = IDLE;
    }
  }

  @Override
  public void setDataSource(Context context, Uri uri) throws IOException,
      IllegalArgumentException, SecurityException, IllegalStateException {
    state = INITIALIZED;
    super.setDataSource(context, uri);
  }

  @Override
  public void setDataSource(FileDescriptor fd) throws IOException,
      IllegalArgumentException, IllegalStateException {
    state = INITIALIZED;
    super.setDataSource(fd);
  }

  @Override
  public void setDataSource(FileDescriptor fd, long offset, long length)
      throws IllegalArgumentException, IllegalStateException, IOException {
    state = INITIALIZED;
    super.setDataSource(fd, offset, length);
  }

  @Override
  public void setDataSource(String path) throws IOException,
      IllegalArgumentException, SecurityException, IllegalStateException {
    state = INITIALIZED;
    super.setDataSource(path);
  }

  @Override
  public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
    onBufferingUpdateListener = listener;
  }

  @Override
  public void setOnCompletionListener(OnCompletionListener listener) {
    onCompletionListener = listener;
  }

  @Override
  public void setOnErrorListener(OnErrorListener listener) {
    onErrorListener = listener;
  }

  @Override
  public void setOnPreparedListener(OnPreparedListener listener) {
    onPreparedListener = listener;
  }

  public void setOnReleaseListener(OnReleaseListener listener) {
    onReleaseListener = listener;
  }

  @Override
  public void start() throws IllegalStateException {
    state = STARTED;
    super.start();
  }

  @Override
  public void stop() throws IllegalStateException {
    state = STOPPED;
    super.stop();
  }

}
