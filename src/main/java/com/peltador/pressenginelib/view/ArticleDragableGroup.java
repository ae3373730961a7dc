/*
 * Children are laid out one group width apart, and the group scrolls its own content across them.
 * A touch becomes a drag only after it moves past the touch slop and more sideways than up or
 * down. On release, snapToScreen runs a Scroller that a runnable steps once per frame.
 * currentScreen changes only when that animation ends, while targetScreen holds where it is
 * heading. onViewAboutToChange fires only on a release that picks another screen, onViewChanged
 * fires after every finished snap, and setToScreen tells the listener nothing.
 */
package com.peltador.pressenginelib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A horizontal pager: its children stand side by side, one screen each. A horizontal swipe past
 * a quarter of the width moves one screen; the listener hears of the move when it starts and when
 * it ends.
 */
public class ArticleDragableGroup extends ViewGroup {

	/** Told of screen changes; create it with flipper.new OnScrollFinishedListener(). */
	public class OnScrollFinishedListener {
		public void onViewAboutToChange(int newIndex) {
		}

		public void onViewChanged(int newIndex) {
		}
	}

	/**
	 * About one frame at 60 frames per second.
	 */
	private static final int FRAME_MS = 16;

	private final Scroller scroller;
	private final int touchSlop;
	private OnScrollFinishedListener listener;
	private int currentScreen = 0;
	private int targetScreen = 0;
	private boolean dragging = false;
	private float downX;
	private float downY;
	private float lastX;

	/**
	 * Reposts itself until the Scroller is done, so getCurrentView still returns the old screen
	 * while the animation runs.
	 */
	private final Runnable scrollStep = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrX(), 0);
				postDelayed(this, FRAME_MS);
			} else {
				currentScreen = targetScreen;
				if (listener != null) {
					listener.onViewChanged(currentScreen);
				}
			}
		}
	};

	public ArticleDragableGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScrollFinishedListener(OnScrollFinishedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		// While a snap runs, the scroll is left to scrollStep; otherwise it is re-aligned to the
		// new width, e.g. screen 2 moves from 960 to 1600 when the width goes from 480 to 800.
		if (scroller.isFinished()) {
			scrollTo(currentScreen * width, 0);
		}
	}

	/** Jumps to the screen without scrolling. */
	public void setToScreen(int screen) {
		// Stopping the pending step and the Scroller keeps a running snap from overwriting the
		// jump or later resetting currentScreen to its old target.
		removeCallbacks(scrollStep);
		scroller.forceFinished(true);
		currentScreen = targetScreen = clamp(screen);
		scrollTo(currentScreen * getWidth(), 0);
	}

	/** Scrolls to the screen; the listener hears onViewChanged when it is reached. */
	public void snapToScreen(int screen) {
		targetScreen = clamp(screen);
		int dx = targetScreen * getWidth() - getScrollX();
		removeCallbacks(scrollStep);
		// The duration is 100 ms plus one per pixel, capped at 500: a 120-pixel snap back takes
		// 220 ms.
		scroller.startScroll(getScrollX(), 0, dx, 0, Math.min(500, Math.abs(dx) + 100));
		post(scrollStep);
	}

	public View getCurrentView() {
		return getChildAt(currentScreen);
	}

	/**
	 * With no children the result is 0.
	 */
	private int clamp(int screen) {
		return Math.max(0, Math.min(screen, getChildCount() - 1));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - downX);
			// Mostly vertical movement stays with the child. Once this is true, the rest of the
			// gesture goes to onTouchEvent, and lastX restarts here so the content does not jump
			// by the slop.
			if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
				dragging = true;
				lastX = ev.getX();
			}
			break;
		default:
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			scrollBy((int) (lastX - ev.getX()), 0);
			lastX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			float moved = ev.getX() - downX;
			int screen = currentScreen;
			// On a 720-pixel view, a swipe of more than 180 pixels to the left goes to the next
			// screen; a shorter one snaps back.
			if (moved < -getWidth() / 4f) {
				screen = clamp(currentScreen + 1);
			} else if (moved > getWidth() / 4f) {
				screen = clamp(currentScreen - 1);
			}
			if (screen != currentScreen && listener != null) {
				listener.onViewAboutToChange(screen);
			}
			snapToScreen(screen);
			break;
		default:
			break;
		}
		return true;
	}
}
