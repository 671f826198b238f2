/*
 * Draws a round press-and-drag control onto a caller's Canvas and interprets touch events for it,
 * in one of two modes. In drag mode, a press within TOUCH_RADIUS of the centre starts a timer that
 * grows the outer circle every 20 ms up to MAX_RADIUS and redraws the view. Meanwhile the inner
 * ring follows the finger's distance, and dragging past MAX_RADIUS fires onLimit. The callback is
 * then dropped, so onLimit fires at most once. In click mode, pressing and releasing inside
 * TOUCH_RADIUS fires onClick, and the centre shows clickColor while pressed. All radii are scaled
 * by the factor given to the constructor.
 */
package com.oblezo.android.pico.slide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.oblezo.android.pico.R;

import java.util.Timer;
import java.util.TimerTask;

public class CircleButton {
	private int cx, cy;
	private String fixedColor, inColor, outColor, text;

	private Timer timer;
	/**
	 * Base pixel sizes at factor 1, rescaled in the constructor. For example, a factor of 1.5
	 * gives 150, 600, 37 (37.5 truncated) and 300.
	 */
	private int MIN_RADIUS = 100, MAX_RADIUS = 400, RATIO_RADIUS = 25, TOUCH_RADIUS = 200;
	private int innerRadius = 0, outerRadius = MIN_RADIUS;
	private boolean onTouch, disable, clickMode;
	private float factor;
	private String clickColor;

	private CircleCallback callback;

	public interface CircleCallback {
		void onLimit();
		void onClick();
	}

	public CircleButton(float factor, int cx, int cy, String fixed, String in, String out, String clickColor, String text, CircleCallback callback) {
		this.cx = cx;
		this.cy = cy;
		this.fixedColor = fixed;
		this.inColor = in;
		this.outColor = out;
		this.text = text;
		this.callback = callback;

		this.MIN_RADIUS = (int)(this.MIN_RADIUS * factor);
		this.MAX_RADIUS = (int)(this.MAX_RADIUS * factor);
		this.RATIO_RADIUS = (int)(this.RATIO_RADIUS * factor);
		this.TOUCH_RADIUS = (int)(this.TOUCH_RADIUS * factor);
		this.outerRadius = this.MIN_RADIUS;

		this.factor = factor;
		
		this.clickColor = clickColor;
	}

	public void setClickMode(boolean clickMode) {
		this.clickMode = clickMode;
	}

	protected void drawInnerCircle(Canvas canvas, Paint paint, Context context) {
		// Grey when disabled, but while pressed in click mode clickColor takes precedence; disable
		// has no effect in click mode anyway.
		String color = disable ? "#AAAAAA" : fixedColor;

		paint.setColor(Color.parseColor((onTouch && clickMode) ? clickColor : color));
		canvas.drawCircle(getMiddleX(), getMiddleY(), MIN_RADIUS, paint);

		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.phone);
		// Offsets by half the bitmap's size so the icon is centred on the circle.
		canvas.drawBitmap(bitmap, getMiddleX() - bitmap.getWidth() / 2, getMiddleY() - bitmap.getHeight() / 2, paint);
		
		// The label baseline sits 80 scaled pixels below the bottom edge of the centre circle.
		setText(canvas, paint, cx, cy + MIN_RADIUS + (int)(80 * factor));
	}

	protected void drawOuterCircle(Canvas canvas, Paint paint, Context context) {
		paint.setColor(Color.parseColor(outColor));
		canvas.drawCircle(getMiddleX(), getMiddleY(), outerRadius, paint);

		paint.setColor(Color.parseColor(inColor));
		// Drawn 20 pixels inside innerRadius; onTouchEvent adds 20 to innerRadius, so the visible
		// edge lands at the finger distance or MIN_RADIUS.
		canvas.drawCircle(getMiddleX(), getMiddleY(), innerRadius - 20, paint);
	}

	private int getMiddleX() {
		return cx;
	}

	private int getMiddleY() {
		return cy;
	}

	public boolean onTouchEvent(final MotionEvent event, final View view) {
		if (view == null) {
			return false;
		}
		final int action = event.getAction();
		final float x = event.getX();
		final float y = event.getY();
		final int mx = getMiddleX();
		final int my = getMiddleY();

		double distance = Math.sqrt((x - mx) * (x - mx) + (y - my) * (y - my));

		if (action == MotionEvent.ACTION_DOWN) {
			// Only a press that starts inside TOUCH_RADIUS activates the button; moving into the
			// circle later does not.
			if (distance < TOUCH_RADIUS) {
				onTouch = true;
			}
		}

		if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN) {
			if (onTouch && !clickMode) {
				// One timer per press; later move events reuse it. At factor 1 the outer circle
				// reaches 400 after 12 ticks (about 240 ms). On the next tick, 425 is clamped back
				// to 400 and the timer stops.
				if (timer == null) {
					timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							outerRadius += RATIO_RADIUS;
							if (outerRadius > MAX_RADIUS) {
								outerRadius = MAX_RADIUS;
								closeTimer();
							}

							if (view != null) {
								// The timer runs on its own thread, so the redraw is posted to the
								// view's handler.
								view.getHandler().post(new Runnable() {
									@Override
									public void run() {
										if (view != null) {
											view.invalidate();
										}
									}
								});
							}
						}
					}, 0, 20);
				}

				// Beyond MAX_RADIUS the distance is capped, and the callback is cleared after
				// onLimit so it cannot fire again.
				if (distance > MAX_RADIUS) {
					distance = MAX_RADIUS;
					if (callback != null) {
						callback.onLimit();
					}
					callback = null;
				}

				// While dragging, the ring never shrinks below the centre circle.
				if (distance > MIN_RADIUS) {
					innerRadius = (int)distance;
				} else {
					innerRadius = MIN_RADIUS;
				}

				innerRadius += 20;
			}

		} else if (action == MotionEvent.ACTION_UP) {
			// Releasing resets both radii, so only the base outer circle is drawn afterwards.
			innerRadius = 0;
			outerRadius = MIN_RADIUS;
			// onClick fires only if the release point is still inside TOUCH_RADIUS.
			if (clickMode && onTouch && distance < TOUCH_RADIUS) {
				callback.onClick();
			}
			onTouch = false;
			closeTimer();
		}

		// True only while a press that began on the button is still held.
		return onTouch;
	}

	/**
	 * Synchronized because both the timer thread and touch handling call it.
	 */
	private synchronized void closeTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	private void setText(Canvas canvas, Paint paint, int cx, int cy) {
		paint.setColor(Color.parseColor("#000000"));
		// The text size is 50 scaled pixels, and the measured width centres the label on the given
		// x.
		int testTextSize = (int)(50 * factor);
		paint.setTextSize(testTextSize);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);

		// now calculate the correct started position of the text
		int x = cx - bounds.width() / 2;
		canvas.drawText(text, x, cy, paint);
	}

	public void disable(boolean disable) {
		if (!clickMode) {
			this.disable = disable;
		}
	}

	public int getCX() {
		return cx;
	}
	
	public int getCY() {
		return cy;
	}
	
	/**
	 * Returns the scaled radius of the drawn centre circle, not the innerRadius field.
	 */
	public int getInnerRadius() {
		return MIN_RADIUS;
	}
}
