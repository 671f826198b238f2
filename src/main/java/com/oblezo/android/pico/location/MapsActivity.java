package com.oblezo.android.pico.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;

import com.oblezo.mvutil.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Picks the location to send in a chat: the device's last known location. It writes a picture of
 * the place (its coordinates) to the file named by the "path" extra and returns the picture's URI
 * ("bitmapUri") with "lat" and "lon". Without a known location it returns RESULT_CANCELED.
 */
public class MapsActivity extends Activity {
	private static final String TAG = "MapsActivity";
	private static final int SIZE = 256;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Location location = null;
		try {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// GPS last fix first, network fix only when GPS has none.
			location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null)
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			Log.e(TAG, "no location: " + e);
		}
		String path = getIntent().getStringExtra("path");
		// A missing path extra cancels too, since there is nowhere to write the picture.
		if (location == null || path == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		try {
			Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			paint.setTextSize(18);
			// The latitude and longitude lines sit 12 px above and below the middle: y = 116 and y
			// = 140 on the 256 px square.
			canvas.drawText(String.valueOf(location.getLatitude()), 10, SIZE / 2 - 12, paint);
			canvas.drawText(String.valueOf(location.getLongitude()), 10, SIZE / 2 + 12, paint);
			File file = new File(path);
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			Intent data = new Intent();
			data.putExtra("bitmapUri", Uri.fromFile(file));
			data.putExtra("lat", location.getLatitude());
			data.putExtra("lon", location.getLongitude());
			// The URI, "lat" and "lon" are returned only after the file is written and closed.
			setResult(RESULT_OK, data);
		} catch (Exception e) {
			Log.e(TAG, "cannot write the picture: " + e);
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
