package com.oblezo.android.pico;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.pico.contentsharing.CSHandler;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.mvutil.Log;

import java.io.FileOutputStream;

/**
 * A finger drawing pad opened from a chat: Send saves the drawing as an image and shares it with
 * the conversation given in the JID extra, like any other image attachment.
 */
public class DrawingActivity extends BaseLangFileActivity {
	private static final String TAG = "DrawingActivity";
	private DrawingView drawingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String jid = getIntent().getStringExtra(BaseToolbarActivity.JID);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		drawingView = new DrawingView(this);
		// Height 0 with weight 1 lets the pad take all the height the Send button leaves.
		layout.addView(drawingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		Button send = new Button(this);
		send.setText(getString(R.string.send));
		layout.addView(send, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(layout);

		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendDrawing(jid);
				finish();
			}
		});
	}

	/**
	 * A failed save returns before any message record exists, so no entry points at a missing
	 * file. The recordId from the temporary message ties setExtraInfo and the upload to that
	 * entry.
	 */
	private void sendDrawing(String jid) {
		String path = CSUtils.getPathSent(this, ContentType.IMAGE);
		try {
			FileOutputStream fos = new FileOutputStream(path);
			// JPEG has no alpha, which is why the bitmap starts filled with white rather than
			// transparent.
			drawingView.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
		} catch (Exception e) {
			Log.e(TAG, "cannot save drawing", e);
			return;
		}
		XMPPContact contact = XMPPAdapter.getInstance().getContactRoster().getContact(jid);
		// A JID with no roster contact is sent to as a one-to-one chat.
		boolean isGroup = contact != null && contact.isGroup;
		Uri uri = CSUtils.getUriByFile(this, path, ContentType.IMAGE);
		long recordId = XMPPAdapter.getInstance().getMessageList().addOutgoingCSTmpMessage(jid, "", isGroup, uri, ContentType.IMAGE);
		CSUtils.setExtraInfo(this, ContentType.IMAGE, recordId, uri);
		CSHandler.getInstanec().uploadContent(path, jid, isGroup, "", recordId, ContentType.IMAGE);
		XMPPAdapter.getInstance().getMessageList().messageListChanged(jid, true);
	}

	/**
	 * Keeps the strokes in a bitmap of the view's size; each touch move extends the current path.
	 */
	private static class DrawingView extends View {
		private final Paint paint = new Paint();
		private final Path path = new Path();
		private Bitmap bitmap;
		private Canvas canvas;

		DrawingView(Context context) {
			super(context);
			paint.setColor(Color.BLACK);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(8);
		}

		Bitmap getBitmap() {
			if (bitmap == null) {
				// Before the first layout the view is 0x0, and createBitmap rejects zero sizes, so
				// the bitmap is at least 1x1.
				onSizeChanged(Math.max(getWidth(), 1), Math.max(getHeight(), 1), 0, 0);
			}
			return bitmap;
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// Every size change makes a fresh white bitmap, so strokes drawn before it are lost.
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
		}

		@Override
		protected void onDraw(Canvas c) {
			// Finished strokes come from the bitmap, and the stroke still being drawn is painted
			// over them.
			if (bitmap != null) {
				c.drawBitmap(bitmap, 0, 0, null);
			}
			c.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				path.moveTo(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				path.lineTo(x, y);
				break;
			case MotionEvent.ACTION_UP:
				path.lineTo(x, y);
				// getBitmap makes sure canvas exists before the stroke is committed. Resetting the
				// path afterwards keeps it from being drawn twice.
				getBitmap();
				canvas.drawPath(path, paint);
				path.reset();
				break;
			}
			invalidate();
			// Returning true for ACTION_DOWN is what keeps the MOVE and UP events of the gesture
			// coming to this view.
			return true;
		}
	}
}
