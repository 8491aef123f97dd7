package com.velderex.vplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Playback controls for a MediaPlayerControl: a play/pause button, a seek bar and the time.
 * Hidden until show() is called; show(timeout) hides it again after timeout ms, and a timeout of 0
 * keeps it up until hide().
 */
public class MediaController extends LinearLayout {
	private static final int DEFAULT_TIMEOUT = 3000;
	private static final int SEEK_MAX = 1000;

	public interface MediaPlayerControl {
		void start();

		void pause();

		int getDuration();

		int getCurrentPosition();

		void seekTo(int pos);

		boolean isPlaying();

		int getBufferPercentage();

		boolean canPause();

		boolean canSeekBackward();

		boolean canSeekForward();

		boolean isFullScreen();

		void toggleFullScreen();

		float getVolume();

		void setVolume(float volume);
	}

	private MediaPlayerControl player;
	private boolean showing;
	private final ImageButton pauseButton;
	private final SeekBar seekBar;
	private final TextView timeView;

	private final Runnable fadeOut = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	private final Runnable showProgress = new Runnable() {
		@Override
		public void run() {
			if (showing) {
				updateProgress();
				postDelayed(this, 1000);
			}
		}
	};

	public MediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(0xA0000000);

		pauseButton = new ImageButton(context);
		pauseButton.setImageResource(android.R.drawable.ic_media_pause);
		pauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doPauseResume();
				show(DEFAULT_TIMEOUT);
			}
		});
		addView(pauseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		seekBar = new SeekBar(context);
		seekBar.setMax(SEEK_MAX);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				if (fromUser && player != null) {
					long duration = player.getDuration();
					player.seekTo((int) (duration * progress / SEEK_MAX));
					updateProgress();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				// Stays up while the bar is dragged.
				show(0);
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				show(DEFAULT_TIMEOUT);
			}
		});
		addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		timeView = new TextView(context);
		timeView.setTextColor(0xFFFFFFFF);
		addView(timeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		setVisibility(GONE);
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		this.player = player;
		updatePausePlay();
	}

	@Override
	public void setEnabled(boolean enabled) {
		pauseButton.setEnabled(enabled);
		seekBar.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	public void show() {
		show(DEFAULT_TIMEOUT);
	}

	public void show(int timeout) {
		if (!showing) {
			showing = true;
			setVisibility(VISIBLE);
			post(showProgress);
		}
		updateProgress();
		updatePausePlay();
		removeCallbacks(fadeOut);
		if (timeout != 0) {
			postDelayed(fadeOut, timeout);
		}
	}

	public void hide() {
		if (showing) {
			showing = false;
			removeCallbacks(fadeOut);
			removeCallbacks(showProgress);
			setVisibility(GONE);
		}
	}

	public boolean isShowing() {
		return showing;
	}

	private void doPauseResume() {
		if (player == null) {
			return;
		}
		if (player.isPlaying()) {
			player.pause();
		} else {
			player.start();
		}
		updatePausePlay();
	}

	private void updatePausePlay() {
		boolean playing = (player != null) && player.isPlaying();
		pauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
	}

	private void updateProgress() {
		if (player == null) {
			return;
		}
		int position = player.getCurrentPosition();
		int duration = player.getDuration();
		if (duration > 0) {
			seekBar.setProgress((int) ((long) SEEK_MAX * position / duration));
		}
		seekBar.setSecondaryProgress(player.getBufferPercentage() * SEEK_MAX / 100);
		timeView.setText(formatTime(position) + " / " + formatTime(duration));
	}

	private static String formatTime(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
		}
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}
}
