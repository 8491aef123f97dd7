/*
 * A video view that plays a URI through one of two players, the platform android.media.MediaPlayer
 * or the app's own com.velderex.vplayer.MediaPlayer, rendering into a SurfaceView or TextureView
 * child that setSurfaceView creates. Playback opens only once both a URI and a surface exist, so
 * whichever of setVideoURI and the surface callback comes second triggers openVideo. Two state
 * fields drive everything: currentState follows what the player has actually reached, while
 * targetState records what the caller asked for, so start, pause and seekTo issued during
 * preparation are replayed by the prepared listener. Player callbacks update shared size, buffer
 * and duration fields, and a handler loop on a weak reference drives subtitle refreshes.
 */
package com.velderex.vplayer.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import meltavo.OemDeviceDetector;
import subtitle.PlaylistItem;

public class VideoViewEx extends FrameLayout
		implements MediaController.MediaPlayerControl {
	/**
	 * All three are set true by either prepared listener and never cleared here, so they report
	 * true for any view that has prepared once.
	 */
	private boolean canSeekBackward;
	private boolean canSeekForward;
	private boolean canPause;

	private View videoView;
	private boolean useMediaCodec;
	private Surface surface;
	private SurfaceHolder surfaceHolder;
	/**
	 * A non-empty value forces the software player in openVideo and is passed to it as the tls_psk
	 * header.
	 */
	private String tlsPsk;

	private Uri videoUri;
	/**
	 * Passed only to the software player; the platform player is given the URI alone.
	 */
	private Map headers;
	private PlaylistItem[] subtitleTracks;
	/**
	 * Milliseconds between subtitle refresh attempts, posted by updateSubtitles after each pass.
	 */
	private int subtitleSyncDelay = 500;
	private int subtitleTrackIndex = -1;
	private boolean subtitlesEnabled = true;
	/**
	 * 0 means automatic selection with fallback to the software player on a platform error, 2
	 * forces the software player; any other value uses the platform player with no fallback.
	 */
	private int playerType = 0;
	private boolean youTubeHd = false;
	/**
	 * currentState is what the active player has reached; targetState is what the caller last
	 * requested and survives reopening.
	 */
	private int currentState = STATE_IDLE;
	private int targetState = STATE_IDLE;
	/**
	 * Milliseconds requested by seekTo before the player could seek; applied and cleared in
	 * onPrepared.
	 */
	private int pendingSeekPosition;
	/**
	 * When true, onMeasure scales the video to fill the measured bounds; when false it keeps the
	 * native size if it fits.
	 */
	private boolean fullScreen = true;
	/**
	 * Kept so each newly created player starts at the last requested level.
	 */
	private float volume = 1.0f;

	private com.velderex.vplayer.MediaPlayer softwarePlayer = null;
	private android.media.MediaPlayer platformPlayer = null;
	/**
	 * cachedDuration is -1 until a positive duration has been read from the current player.
	 */
	private int videoWidth, videoHeight, cachedDuration;
	/**
	 * Only the software player supplies this; the platform size listener sets it to null, and
	 * onMeasure only logs it.
	 */
	private int[] sampleAspectRatio;
	/**
	 * Recorded from surface callbacks; onMeasure does not read these.
	 */
	private int surfaceWidth, surfaceHeight;
	private int bufferPercentage;

	private MediaController mediaController;
	private CompletionListener completionListener;
	private PreparedListener preparedListener;
	private ErrorListener errorListener;

	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_PLAYBACK_COMPLETED = 5;

	/**
	 * Holds the view weakly so a queued subtitle message does not keep a detached view alive; a
	 * message for a collected view is dropped.
	 */
	private WeakHandler handler;
	private static class WeakHandler extends Handler {
		private final WeakReference owner;

		WeakHandler(VideoViewEx owner) {
			this.owner = new WeakReference(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			VideoViewEx video = (VideoViewEx) owner.get();
			if (video == null) {
				return;
			}

			switch (msg.what) {
			// What-code 1 is the subtitle refresh posted by scheduleSubtitleUpdate and
			// updateSubtitles.
			case 1:
				video.updateSubtitles();
				break;
			}
		}
	}

	public static interface BufferingListener {

	}

	public static interface CompletionListener {
		public void onPlaybackCompleted(VideoViewEx videoView);
	}

	public static interface PreparedListener {
		public void onPlaybackPrepared(VideoViewEx videoView);
	}

	public static interface InfoListener {

	}

	public static interface ErrorListener {
		boolean onPlaybackError(VideoViewEx videoView, int what, int extra);
	}

	public static interface TimedTextListener {

	}

	public VideoViewEx(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		initVideoView();
	}

	public VideoViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initVideoView();
	}

	/**
	 * Attaches the controller only while a player exists, enabling it only in a playback state;
	 * openPlatformPlayer and openSoftwarePlayer call this again after setting PREPARING so a
	 * controller set earlier gets hooked up.
	 */
	private void updateMediaController() {
		if (platformPlayer != null || softwarePlayer != null) {
			if (mediaController != null) {
				mediaController.setMediaPlayer(this);
				mediaController.setEnabled(isInPlaybackState());
			}
		}
	}

	private void initVideoView() {
		videoWidth = 0;
		videoHeight = 0;

		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();

		currentState = STATE_IDLE;
		targetState = STATE_IDLE;
		handler = new WeakHandler(this);
	}

	private void onPlayerReset() {
	}

	private boolean isInPlaybackState() {
		// True only with a player present and a state of PREPARED, PLAYING, PAUSED or
		// PLAYBACK_COMPLETED; calls to the player outside these states are skipped or deferred.
		return (platformPlayer != null || softwarePlayer != null) && currentState != STATE_ERROR && currentState != STATE_IDLE && currentState != STATE_PREPARING;
	}

	private void openVideo() {
		// Returns silently when either the URI or the surface is still missing; the later of
		// setVideoUriWithHeaders and the surface creation callback retries.
		if (videoUri == null || surface == null) {
			return;
		}

		// Tell the music playback service to pause
		Intent intent = new Intent("com.android.music.musicservicecommand");
		intent.putExtra("command", "pause");
		getContext().sendBroadcast(intent);

		// we shouldn't clear the target state, because somebody might have
		// called start() previously
		release(false);
		if (TextUtils.isEmpty(tlsPsk) == false || playerType == 2
				|| (videoUri.toString().startsWith("http://127.0.0.1:311") && OemDeviceDetector.isOemChannel())) {
			openSoftwarePlayer();
		} else {
			openPlatformPlayer();
		}
	}

	private void openPlatformPlayer() {
		try {
			platformPlayer = new android.media.MediaPlayer();
			platformPlayer.setOnPreparedListener(platformPreparedListener);
			platformPlayer.setOnVideoSizeChangedListener(platformVideoSizeListener);
			// Forces getDuration to query the new player instead of returning the previous item's
			// length.
			cachedDuration = -1;
			platformPlayer.setOnCompletionListener(platformCompletionListener);
			platformPlayer.setOnErrorListener(platformErrorListener);
			platformPlayer.setOnInfoListener(platformInfoListener);
			platformPlayer.setOnBufferingUpdateListener(platformBufferingListener);
			bufferPercentage = 0;
			platformPlayer.setDataSource(getContext(), videoUri);
			platformPlayer.setSurface(surface);
			platformPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			platformPlayer.setVolume(volume, volume);
			// Preparation finishes asynchronously in platformPreparedListener, which then applies
			// pending seek and start requests.
			platformPlayer.prepareAsync();

			// we don't set the target state here either, but preserve the
			// target state that was there before.
			currentState = STATE_PREPARING;
			updateMediaController();
		} catch (IOException | IllegalArgumentException ex) {
			Log.w("VideoViewEx", "Unable to open content: " + videoUri, ex);
			// Opening failures go through the same error path as runtime errors, so with
			// playerType 0 they also fall back to the software player.
			platformErrorListener.onError(platformPlayer, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (Throwable e) {
			Log.w("VideoViewEx", "Unable to open content: " + videoUri, e);
			platformErrorListener.onError(platformPlayer, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void openSoftwarePlayer() {
		try {
			Map<String, String> mpHeaders = new HashMap<>();
			onPlayerReset();
			softwarePlayer = new com.velderex.vplayer.MediaPlayer();
			softwarePlayer.setUseMediaCodec(useMediaCodec);
			softwarePlayer.setOnPreparedListener(softwarePreparedListener);
			softwarePlayer.setOnVideoSizeChangedListener(softwareVideoSizeListener);
			cachedDuration = -1;
			softwarePlayer.setOnCompletionListener(softwareCompletionListener);
			softwarePlayer.setOnErrorListener(softwareErrorListener);
			softwarePlayer.setOnInfoListener(softwareInfoListener);
			softwarePlayer.setOnBufferingUpdateListener(softwareBufferingListener);
			bufferPercentage = 0;
			// The extra headers are added only when the URI has the local prefix and
			// setYouTubeHD(true) was called; otherwise only the PSK header, if any, is sent.
			if (videoUri.toString().startsWith("http://127.0.0.1:311")) {
				// present the local stream request as coming from an Apple TV
				if(youTubeHd) {
					mpHeaders.put("user-agent", "AppleCoreMedia/1.0.0.12B435 (Apple TV; U; CPU OS 8_1_1 like Mac OS X; en_US)");
					mpHeaders.put("youtube_hd", "1");
				}
			}
			if (TextUtils.isEmpty(tlsPsk) == false) {
				mpHeaders.put("tls_psk", tlsPsk);
			}
			// Caller headers and the player-specific header map are passed separately.
			softwarePlayer.setDataSource(getContext(), videoUri, headers, mpHeaders);
			softwarePlayer.setSurface(surface);
			softwarePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			softwarePlayer.setVolume(volume, volume);
			softwarePlayer.prepareAsync();

			// we don't set the target state here either, but preserve the
			// target state that was there before.
			currentState = STATE_PREPARING;
			updateMediaController();
		} catch (IOException | IllegalArgumentException ex) {
			Log.w("VideoViewEx", "Unable to open content: " + videoUri, ex);
			softwareErrorListener.onError(softwarePlayer, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void release(boolean clearTargetState) {
		if (platformPlayer != null) {
			// When only switching players the surface stays alive, so it is detached before reset;
			// when the surface is being destroyed it is not touched.
			if (clearTargetState == false) {
				platformPlayer.setSurface(null);
			}
			platformPlayer.reset();
			platformPlayer.release();
			platformPlayer = null;
		}
		if (softwarePlayer != null) {
			if (clearTargetState == false) {
				softwarePlayer.setSurface(null);
			}
			softwarePlayer.reset();
			softwarePlayer.release();
			softwarePlayer = null;
		}
		currentState = STATE_IDLE;
		// Only a full release forgets the requested state and stops the subtitle loop; switching
		// players keeps both so playback resumes on the new player.
		if (clearTargetState) {
			targetState = STATE_IDLE;
			cancelSubtitleUpdate();
		}
	}

	private android.media.MediaPlayer.OnVideoSizeChangedListener platformVideoSizeListener = new android.media.MediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(android.media.MediaPlayer player, int width, int height) {
			// Reads the size back from the player rather than using the callback arguments.
			videoWidth = player.getVideoWidth();
			videoHeight = player.getVideoHeight();
			sampleAspectRatio = null;
			if (videoWidth != 0 && videoHeight != 0) {
				if (surfaceHolder != null) {
					// surfaceHolder is null with a TextureView, so only a SurfaceView has its
					// buffer fixed to the video size.
					surfaceHolder.setFixedSize(videoWidth, videoHeight);
				}
				requestLayout();
			}
		}
	};
	private android.media.MediaPlayer.OnPreparedListener platformPreparedListener = new android.media.MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(android.media.MediaPlayer player) {
			// Set before the seek and start below so that isInPlaybackState is true and those
			// calls reach the player instead of being deferred again.
			currentState = STATE_PREPARED;
			canSeekBackward = canSeekForward = canPause = true;

			videoWidth = player.getVideoWidth();
			videoHeight = player.getVideoHeight();

			Log.i("VideoViewEx", "video size: " + videoWidth + "/" + videoHeight);

			if (subtitleTracks != null) {
				scheduleSubtitleUpdate();
			}

			if (preparedListener != null) {
				preparedListener.onPlaybackPrepared(VideoViewEx.this);
			}

			if (mediaController != null) {
				mediaController.setEnabled(true);
			}

			// resume playback
			int seekToPosition = pendingSeekPosition;
			// A position stored by seekTo during preparation is applied now; because the state is
			// PREPARED, seekTo also clears pendingSeekPosition.
			if (seekToPosition != 0) {
				seekTo(seekToPosition);
			}

			if (videoWidth != 0 && videoHeight != 0) {
				if (surfaceHolder != null) {
					surfaceHolder.setFixedSize(videoWidth, videoHeight);
				}
				if (targetState == STATE_PLAYING) {
					start();
					if (mediaController != null) {
						mediaController.show();
					}
				} else if (!isPlaying() && (seekToPosition != 0 || getCurrentPosition() > 0)) {
					if (mediaController != null) {
						// Show the media controls when we're paused into a video and make 'em stick.
						mediaController.show(0);
					}
				}
			} else if (targetState == STATE_PLAYING) {
				start();
			}
		}
	};
	private android.media.MediaPlayer.OnCompletionListener platformCompletionListener = new android.media.MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(android.media.MediaPlayer player) {
			currentState = STATE_PLAYBACK_COMPLETED;
			targetState = STATE_PLAYBACK_COMPLETED;
			if (mediaController != null) {
				mediaController.hide();
			}

			if (completionListener != null) {
				completionListener.onPlaybackCompleted(VideoViewEx.this);
			}
		}
	};
	private android.media.MediaPlayer.OnErrorListener platformErrorListener = new android.media.MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(android.media.MediaPlayer player, int framework_err, int impl_err) {
			Log.d("VideoViewEx", "Error: " + framework_err + "," + impl_err);
			// with automatic player selection, retry with the software player
			if(playerType == 0) {
				Log.d("VideoViewEx", "trying SW MediaPlayer....");
				release(false);
				openSoftwarePlayer();
				return true;
			}

			currentState = STATE_ERROR;
			targetState = STATE_ERROR;
			if (mediaController != null) {
				mediaController.hide();
			}

			// An ErrorListener returning true suppresses the dialog; with no listener, or one
			// returning false, the dialog is shown.
			if (errorListener == null || !errorListener.onPlaybackError(VideoViewEx.this, framework_err, impl_err)) {
				/*
			 * Otherwise, pop up an error dialog so the user knows that
			 * something bad has happened. Only try and pop up the dialog if
			 * we're attached to a window. When we're going away and no longer
			 * have a window, don't bother showing the user an error.
			 */
				if (getWindowToken() != null) {
					int messageId;
					if (framework_err == android.media.MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK)
						messageId = android.R.string.VideoView_error_text_invalid_progressive_playback;
					else
						messageId = android.R.string.VideoView_error_text_unknown;

					// The dialog cannot be dismissed without its button, and pressing it reports
					// the failure to the CompletionListener as a finished playback.
					new AlertDialog.Builder(getContext()).setMessage(messageId).setPositiveButton(android.R.string.VideoView_error_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							/* At least inform the client that the video is over. */
							if (completionListener != null) {
								completionListener.onPlaybackCompleted(VideoViewEx.this);
							}
						}
					}).setCancelable(false).show();
				}
			}
			return true; // we handled this error
		}
	};
	private android.media.MediaPlayer.OnInfoListener platformInfoListener = new android.media.MediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(android.media.MediaPlayer player, int what, int extra) {
			Log.i("VideoViewEx", "onInfo("+what+", "+extra+")");
			// Info events are only logged; returning false leaves them unhandled.
			return false;
		}
	};
	private android.media.MediaPlayer.OnBufferingUpdateListener platformBufferingListener = new android.media.MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {
			bufferPercentage = percent;
		}
	};
	private com.velderex.vplayer.MediaPlayer.OnVideoSizeChangedListener softwareVideoSizeListener = new com.velderex.vplayer.MediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(com.velderex.vplayer.MediaPlayer player, int width, int height) {
			Log.i("VideoViewEx", "onVideoSizeChanged("+width+", "+height+")");
			videoWidth = player.getVideoWidth();
			videoHeight = player.getVideoHeight();
			// Unlike the platform listener, this keeps the player's sample aspect ratio alongside
			// the pixel size.
			sampleAspectRatio = player.getSampleAspectRatio();
			if (videoWidth != 0 && videoHeight != 0) {
				if (surfaceHolder != null) {
					surfaceHolder.setFixedSize(videoWidth, videoHeight);
				}
				requestLayout();
			}
		}
	};
	private com.velderex.vplayer.MediaPlayer.OnPreparedListener softwarePreparedListener = new com.velderex.vplayer.MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(com.velderex.vplayer.MediaPlayer player) {
			// Same sequence as platformPreparedListener: state first so the pending seek and
			// requested start act immediately.
			currentState = STATE_PREPARED;
			canSeekBackward = canSeekForward = canPause = true;

			videoWidth = player.getVideoWidth();
			videoHeight = player.getVideoHeight();

			Log.i("@@@@", "video size: " + videoWidth + "/" + videoHeight);

			if (subtitleTracks != null) {
				scheduleSubtitleUpdate();
			}

			if (preparedListener != null) {
				preparedListener.onPlaybackPrepared(VideoViewEx.this);
			}

			if (mediaController != null) {
				mediaController.setEnabled(true);
			}

			// resume playback
			int seekToPosition = pendingSeekPosition;
			if (seekToPosition != 0) {
				seekTo(seekToPosition);
			}

			if (videoWidth != 0 && videoHeight != 0) {
				if (surfaceHolder != null) {
					surfaceHolder.setFixedSize(videoWidth, videoHeight);
				}
				if (targetState == STATE_PLAYING) {
					start();
					if (mediaController != null) {
						mediaController.show();
					}
				} else if (!isPlaying() && (seekToPosition != 0 || getCurrentPosition() > 0)) {
					if (mediaController != null) {
						// Show the media controls when we're paused into a video and make 'em stick.
						mediaController.show(0);
					}
				}
			} else if (targetState == STATE_PLAYING) {
				start();
			}
		}
	};
	private com.velderex.vplayer.MediaPlayer.OnCompletionListener softwareCompletionListener = new com.velderex.vplayer.MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(com.velderex.vplayer.MediaPlayer player) {
			currentState = STATE_PLAYBACK_COMPLETED;
			targetState = STATE_PLAYBACK_COMPLETED;
			if (mediaController != null) {
				mediaController.hide();
			}

			if (completionListener != null) {
				completionListener.onPlaybackCompleted(VideoViewEx.this);
			}
		}
	};
	private com.velderex.vplayer.MediaPlayer.OnErrorListener softwareErrorListener = new com.velderex.vplayer.MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(com.velderex.vplayer.MediaPlayer player, int framework_err, int impl_err) {
			Log.d("VideoViewEx", "Error: " + framework_err + "," + impl_err);

			// Software errors always end in STATE_ERROR; there is no further player to try.
			currentState = STATE_ERROR;
			targetState = STATE_ERROR;
			if (mediaController != null) {
				mediaController.hide();
			}

			if (errorListener == null || !errorListener.onPlaybackError(VideoViewEx.this, framework_err, impl_err)) {
				/*
			 * Otherwise, pop up an error dialog so the user knows that
			 * something bad has happened. Only try and pop up the dialog if
			 * we're attached to a window. When we're going away and no longer
			 * have a window, don't bother showing the user an error.
			 */
				if (getWindowToken() != null) {
					int messageId;
					if (framework_err == android.media.MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK)
						messageId = android.R.string.VideoView_error_text_invalid_progressive_playback;
					else
						messageId = android.R.string.VideoView_error_text_unknown;

					new AlertDialog.Builder(getContext()).setMessage(messageId).setPositiveButton(android.R.string.VideoView_error_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							/* At least inform the client that the video is over. */
							if (completionListener != null) {
								completionListener.onPlaybackCompleted(VideoViewEx.this);
							}
						}
					}).setCancelable(false).show();
				}
			}
			return true; // we handled this error
		}
	};
	private com.velderex.vplayer.MediaPlayer.OnInfoListener softwareInfoListener = new com.velderex.vplayer.MediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(com.velderex.vplayer.MediaPlayer mediaPlayer, int what, int extra) {
			Log.i("VideoViewEx", "onInfo("+what+", "+extra+")");
			return false;
		}
	};
	private com.velderex.vplayer.MediaPlayer.OnBufferingUpdateListener softwareBufferingListener = new com.velderex.vplayer.MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(com.velderex.vplayer.MediaPlayer mp, int percent) {
			bufferPercentage = percent;
		}
	};

	public void setVideoUriWithHeaders(Uri uri, Map headers) {
		videoUri = uri;
		this.headers = headers;
		// A new URI starts from the beginning unless seekTo is called after this.
		pendingSeekPosition = 0;
		openVideo();
		requestLayout();
		invalidate();
	}

	void scheduleSubtitleUpdate() {
		// Removing queued refreshes before sending leaves just this one immediate refresh pending,
		// so repeated calls do not stack parallel loops.
		Message msg = Message.obtain(handler, 1);
		handler.removeMessages(1);
		handler.sendMessage(msg);
	}

	public void stopPlayback() {
		if (platformPlayer != null) {
			// stop() is used here instead of reset(), and the surface is not detached.
			platformPlayer.stop();
			platformPlayer.release();
			platformPlayer = null;
		}
		if (softwarePlayer != null) {
			softwarePlayer.stop();
			softwarePlayer.release();
			softwarePlayer = null;
		}
		currentState = STATE_IDLE;
		targetState = STATE_IDLE;
		cancelSubtitleUpdate();
	}

	void cancelSubtitleUpdate() {
		handler.removeMessages(1);
	}

	void updateSubtitles() {
		try {
			// These early returns skip the re-post at the end, so the refresh loop stops while
			// subtitles are disabled or absent until scheduleSubtitleUpdate is called again.
			if (!subtitlesEnabled)
				return;

			if (subtitleTracks == null || subtitleTracks.length == 0)
				return;

			// Returns 0 until the player reaches a playback state.
			int now = getCurrentPosition();

			if (subtitleTrackIndex >= 0 && subtitleTrackIndex < subtitleTracks.length) {
				PlaylistItem current = subtitleTracks[subtitleTrackIndex];
				throw null;
			}

			PlaylistItem first = subtitleTracks[0];
			PlaylistItem last = subtitleTracks[subtitleTracks.length - 1];
			throw null;
		} catch (Throwable e) {
			Log.e("VideoViewEx", "", e);
		}
		// on failure the update is retried after the sync delay
		Message msg = Message.obtain(handler, 1);
		// Posted with subtitleSyncDelay, 500 ms by default, so the refresh keeps repeating while
		// this view exists and the messages are not cancelled.
		handler.sendMessageDelayed(msg, subtitleSyncDelay);
	}

	@Override
	public boolean isFullScreen() {
		return fullScreen;
	}

	@Override
	public boolean isPlaying() {
		// The platform player is checked first; only one of the two is non-null after openVideo,
		// since release clears both.
		if (platformPlayer != null) {
			return isInPlaybackState() && platformPlayer.isPlaying();
		}
		if (softwarePlayer != null) {
			return isInPlaybackState() && softwarePlayer.isPlaying();
		}
		return false;
	}

	@Override
	public boolean canSeekForward() {
		return canSeekForward;
	}

	@Override
	public void pause() {
		// Only a player that is actually playing is paused and moved to STATE_PAUSED.
		if (isInPlaybackState()) {
			if (platformPlayer != null) {
				if (platformPlayer.isPlaying()) {
					platformPlayer.pause();
					currentState = STATE_PAUSED;
				}
			} else if (softwarePlayer != null) {
				if (softwarePlayer.isPlaying()) {
					softwarePlayer.pause();
					currentState = STATE_PAUSED;
				}
			}
		}
		// Recorded even when no player is ready, so a pending prepare will not auto-start.
		targetState = STATE_PAUSED;
	}

	@Override
	public boolean canPause() {
		return canPause;
	}

	@Override
	public boolean canSeekBackward() {
		return canSeekBackward;
	}

	@Override
	public void seekTo(int time) {
		// Example: seekTo(5000) during preparation stores 5000 and onPrepared seeks there; in a
		// playback state the seek goes straight to the player and the pending value becomes 0.
		int seekPosition = time;
		if (isInPlaybackState()) {
			if (platformPlayer != null)
				platformPlayer.seekTo(time);
			else if (softwarePlayer != null)
				softwarePlayer.seekTo(time);
			seekPosition = 0;
		}
		pendingSeekPosition = seekPosition;
	}

	@Override
	public int getBufferPercentage() {
		// Reports 0 when no player exists, otherwise the last percentage from either buffering
		// listener.
		return (platformPlayer != null || softwarePlayer != null) ? bufferPercentage : 0;
	}

	@Override
	public int getCurrentPosition() {
		if (isInPlaybackState()) {
			if (platformPlayer != null)
				return platformPlayer.getCurrentPosition();
			else if (softwarePlayer != null)
				return softwarePlayer.getCurrentPosition();
		}
		return 0;
	}

	@Override
	public int getDuration() {
		// The duration is cached only once positive; a 0 or -1 result is queried again on the next
		// call. Outside a playback state the cache is reset and -1 returned.
		if (isInPlaybackState()) {
			if (cachedDuration > 0) {
				return cachedDuration;
			}
			if (platformPlayer != null) {
				cachedDuration = platformPlayer.getDuration();
			} else if (softwarePlayer != null) {
				cachedDuration = softwarePlayer.getDuration();
			}
			return cachedDuration;
		}
		cachedDuration = -1;
		return cachedDuration;
	}

	public int getPlayerType() {
		return playerType;
	}

	public int getSubtitleSyncDelay() {
		return subtitleSyncDelay;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	@Override
	public float getVolume() {
		return volume;
	}

	@Override
	public void toggleFullScreen() {
		// Only re-measures; onMeasure reads fullScreen to choose between scaling and native size.
		fullScreen = !fullScreen;
		requestLayout();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// These keys are never consumed here and always reach super.onKeyDown.
		boolean isSpecialKey = (keyCode == KeyEvent.KEYCODE_BACK ||
				keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
				keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
				keyCode == KeyEvent.KEYCODE_VOLUME_MUTE ||
				keyCode == KeyEvent.KEYCODE_MENU ||
				keyCode == KeyEvent.KEYCODE_CALL ||
				keyCode == KeyEvent.KEYCODE_ENDCALL);
		// Nothing is handled before a player is in a playback state or without a controller.
		if (isInPlaybackState() && !isSpecialKey && mediaController != null) {
			if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
					keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
				if (platformPlayer != null) {
					if (platformPlayer.isPlaying()) {
						pause();
						mediaController.show();
					} else {
						start();
						mediaController.hide();
					}
				} else if (softwarePlayer != null) {
					if (softwarePlayer.isPlaying()) {
						pause();
						mediaController.show();
					} else {
						start();
						mediaController.hide();
					}
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
				// Defaults to true so that with no player the key does nothing; in practice
				// isInPlaybackState guarantees one.
				boolean isPlaying = true;
				if (platformPlayer != null)
					isPlaying = platformPlayer.isPlaying();
				else if (softwarePlayer != null)
					isPlaying = softwarePlayer.isPlaying();
				if (isPlaying == false) {
					start();
					mediaController.hide();
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
				boolean isPlaying = false;
				if (platformPlayer != null)
					isPlaying = platformPlayer.isPlaying();
				else if (softwarePlayer != null)
					isPlaying = softwarePlayer.isPlaying();
				if (isPlaying) {
					pause();
					mediaController.show();
				}
				return true;
			}
			// Any other key toggles the controller and is still passed on to super.
			toggleControllerVisibility();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Log.i("VideoViewEx", "onLayout ("+changed+", "+left+", "+top+", "+(right-left)+", "+(bottom-top)+")");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.i("VideoViewEx", "onMeasure ("+videoWidth+", "+videoHeight+")");
		Log.i("VideoViewEx", "onMeasure ("+View.MeasureSpec.toString(widthMeasureSpec)+", "+View.MeasureSpec.toString(heightMeasureSpec)+")");
		int video_width = videoWidth;
		int video_height = videoHeight;
		if (sampleAspectRatio != null && sampleAspectRatio[0] != 0) {
			Log.i("VideoViewEx", "onMeasure aspect "+sampleAspectRatio[0]+"/"+sampleAspectRatio[1]);
		}
		// getDefaultSize returns the spec size for EXACTLY and AT_MOST and the video size for
		// UNSPECIFIED.
		int width = getDefaultSize(video_width, widthMeasureSpec);
		int height = getDefaultSize(video_height, heightMeasureSpec);
		int dw = width;
		int dh = height;
		if (video_width > 0 && video_height > 0) {
			// Scaling applies in full screen, or when the video does not fit in either dimension;
			// otherwise the view takes the native video size.
			if (fullScreen || dw <= video_width || dh <= video_height) {
				// Compares aspect ratios by cross-multiplying. Example: a 1920x800 video in
				// 1280x720 gives 1382400 > 1024000, so dw = 1280 and dh = 1280*800/1920 = 533 by
				// integer division.
				if (video_width * height > width * video_height) {
					Log.i("VideoViewEx", "image too tall, correcting");
					dh = width * video_height / video_width;
					dw = width;
				} else if (video_width * height < width * video_height) {
					Log.i("VideoViewEx", "image too wide, correcting");
					dw = height * video_width / video_height;
					dh = height;
				} else {
					Log.i("VideoViewEx", "aspect ratio is correct: "+width+"/"+height+"="+video_width+"/"+video_height);
				}
			} else {
				Log.i("VideoViewEx", "not fullscreen, fixed to video w/h");
				// Reached only when not full screen and the video is smaller than the bounds in
				// both dimensions.
				dw = video_width;
				dh = video_height;
			}
		}
		Log.i("VideoViewEx", "setting size: " + dw + "x" + dh);
		// Both results are forced as EXACTLY so the FrameLayout and its surface child take exactly
		// the computed size.
		super.onMeasure(MeasureSpec.makeMeasureSpec(dw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dh, MeasureSpec.EXACTLY));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isInPlaybackState() && mediaController != null) {
			toggleControllerVisibility();
		}
		// Returning false does not consume ACTION_DOWN, so the rest of the gesture is not
		// delivered here and the toggle happens once per touch.
		return false;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		if (isInPlaybackState() && mediaController != null) {
			toggleControllerVisibility();
		}
		return false;
	}

	private void toggleControllerVisibility() {
		// Requires a non-null mediaController; every caller checks it first.
		if (mediaController.isShowing()) {
			mediaController.hide();
		} else {
			mediaController.show();
		}
	}

	public void setMediaController(MediaController controller) {
		// The outgoing controller is hidden before being replaced.
		if (mediaController != null) {
			mediaController.hide();
		}
		mediaController = controller;
		updateMediaController();
	}

	public void setOnCompletionListener(CompletionListener listener) {
		completionListener = listener;
	}

	public void setOnErrorListener(ErrorListener listener) {
		errorListener = listener;
	}

	public void setOnPreparedListener(PreparedListener listener) {
		preparedListener = listener;
	}

	public void setOnBufferingUpdateListener(BufferingListener listener) {
	}

	public void setOnInfoListener(InfoListener listener) {
	}

	public void setOnTimedTextListener(TimedTextListener listener) {
	}

	public void setPlayerType(int playerType) {
		this.playerType = playerType;
	}

	public void setSubtitleEnabled(boolean enabled) {
		// Rescheduling happens only on a change to enabled; disabling just lets the loop end at
		// its next pass.
		if (subtitlesEnabled != enabled) {
			subtitlesEnabled = enabled;
			if (enabled && subtitleTracks != null)
				scheduleSubtitleUpdate();
		}
	}

	public void setSubtitleSyncDelay(int delayInMs) {
		subtitleSyncDelay = delayInMs;
	}

	public void setSurfaceView(boolean useTextureView) {
		// Replaces any earlier surface child; the old child's destroy callback releases the
		// player.
		if (videoView != null) {
			removeView(videoView);
		}
		if (useTextureView) {
			TextureView tv = new TextureView(getContext());
			videoView = tv;
			surfaceHolder = null;
			tv.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
				@Override
				public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
					Log.i("VideoViewEx", "onSurfaceTextureAvailable(" + surfaceTexture + ", " + width + ", " + height + ")");
					// The TextureView supplies a SurfaceTexture, so a Surface is built from it
					// here and released by this class on destruction.
					surface = new Surface(surfaceTexture);
					surfaceWidth = width;
					surfaceHeight = height;
					openVideo();
				}

				@Override
				public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
					Log.i("VideoViewEx", "onSurfaceTextureDestroyed(" + surfaceTexture + ")");
					if (mediaController != null) {
						mediaController.hide();
					}
					// The player is released before the surface it renders into.
					release(true);
					if (surface != null) {
						surface.release();
						surface = null;
					}
					// Returning true lets the TextureView release the SurfaceTexture itself.
					return true;
				}

				@Override
				public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
					Log.i("VideoViewEx", "onSurfaceTextureSizeChanged(" + surfaceTexture + ", " + width + ", " + height + ")");
					surfaceWidth = width;
					surfaceHeight = height;
				}

				@Override
				public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

				}
			});
		} else {
			SurfaceView sv = new SurfaceView(getContext());
			SurfaceHolder sh = sv.getHolder();
			videoView = sv;
			// The holder is kept so size listeners can call setFixedSize; the holder's surface is
			// owned by the SurfaceView and is not released here.
			surfaceHolder = sv.getHolder();
			sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			sh.addCallback(new SurfaceHolder.Callback() {
				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
					Log.i("VideoViewEx", "surfaceChanged(" + holder + ", " + format + ", " + width + ", " + height + ")");
					surfaceWidth = width;
					surfaceHeight = height;
				}

				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					Log.i("VideoViewEx", "surfaceCreated(" + holder + ")");
					// Creating the surface completes the preconditions of openVideo when a URI is
					// already set.
					surface = holder.getSurface();
					openVideo();
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					Log.i("VideoViewEx", "surfaceDestroyed(" + holder + ")");
					// The surface is cleared before release(true), which then does not detach it
					// from the player.
					surface = null;
					if (mediaController != null) {
						mediaController.hide();
					}
					release(true);
				}
			});
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Index 0 places the surface beneath any other children of this layout.
		addView(videoView, 0, params);
	}

	public void setTlsPsk(String psk) {
		tlsPsk = psk;
	}

	public void setUseMediaCodec(boolean useMediaCodec) {
		this.useMediaCodec = useMediaCodec;
	}

	public void setVideoPath(String path) {
		setVideoURI(Uri.parse(path));
	}

	public void setVideoURI(Uri uri) {
		setVideoUriWithHeaders(uri, null);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Only a SurfaceView child is hidden along with this view.
		if (videoView instanceof SurfaceView) {
			videoView.setVisibility(visibility);
		}
	}

	@Override
	public void setVolume(float volume) {
		try {
			// Stored first so a player opened later also picks it up; player exceptions are
			// swallowed.
			this.volume = volume;
			if (platformPlayer != null) {
				platformPlayer.setVolume(volume, volume);
			} else if (softwarePlayer != null) {
				softwarePlayer.setVolume(volume, volume);
			}
		} catch (Throwable ignored) {
		}
	}

	public void setYouTubeHD(boolean youTubeHD) {
		youTubeHd = youTubeHD;
	}

	@Override
	public void start() {
		// Outside a playback state nothing reaches the player; the target below makes the prepared
		// listener start it later.
		if (isInPlaybackState()) {
			if (platformPlayer != null) {
				platformPlayer.start();
			} else if (softwarePlayer != null) {
				softwarePlayer.start();
			}
			currentState = STATE_PLAYING;
		}
		targetState = STATE_PLAYING;
	}

}
