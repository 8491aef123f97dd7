package com.velderex.vplayer.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A MediaController that tells a listener when it comes up over the video and when it goes.
 */
public class OverlayMediaController extends MediaController {

	public interface OverlayListener {
		void onOverlayShow();

		void onOverlayHide();
	}

	private OverlayListener overlayListener;

	public OverlayMediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOverlayListener(OverlayListener listener) {
		overlayListener = listener;
	}

	/**
	 * Brings the controller up for the default time.
	 */
	public void showController() {
		show();
	}

	@Override
	public void show(int timeout) {
		boolean wasShowing = isShowing();
		super.show(timeout);
		if (!wasShowing && overlayListener != null) {
			overlayListener.onOverlayShow();
		}
	}

	@Override
	public void hide() {
		boolean wasShowing = isShowing();
		super.hide();
		if (wasShowing && overlayListener != null) {
			overlayListener.onOverlayHide();
		}
	}
}
