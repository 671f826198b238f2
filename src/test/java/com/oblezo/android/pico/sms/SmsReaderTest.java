package com.oblezo.android.pico.sms;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.fenrirel.brilliant.com.bd.ReadOnlyProvider;
import com.oblezo.android.infra.AndroidAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The signup code read from the SMS inbox, as the login screens ask for it: the code is the part
 * matching the format, taken from the first message that matches one of the patterns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class SmsReaderTest {
	/**
	 * 36 characters in 8-4-4-4-12 form, the length the format "[0-9a-fA-F-]{36}" asks for.
	 */
	private static final String CODE = "123e4567-e89b-12d3-a456-426614174000";
	/**
	 * Static because Robolectric creates Inbox itself; each test sets the bodies before the query
	 * runs.
	 */
	static String[] bodies;

	/** The device inbox, one message body per row. */
	public static class Inbox extends ReadOnlyProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "body" });
			for (int i = 0; i < bodies.length; i++) {
				c.addRow(new Object[] { i, bodies[i] });
			}
			return c;
		}
	}

	@Before
	public void setUp() {
		AndroidAdapter.init(RuntimeEnvironment.getApplication(), false);
		// Registers Inbox under the authority "sms", so inbox queries reach it.
		Robolectric.setupContentProvider(Inbox.class, "sms");
	}

	@Test
	public void codeIsReadFromMatchingMessage() {
		// The first body has no "Code:", so only the second matches; the format then cuts CODE out
		// and leaves ". Thanks" behind.
		bodies = new String[] { "Hello " + "00000000-0000-0000-0000-000000000000", "Your Code: " + CODE + ". Thanks" };
		assertEquals(CODE, SmsReader.getPatternFromNativeSmsList(new String[] { "Code: [0-9a-fA-F-]+" }, "[0-9a-fA-F-]{36}"));
	}

	@Test
	public void noMatchGivesEmpty() {
		bodies = new String[] { "Code: 1234", "nothing here" };
		// "Code: 1234" matches the pattern but has no 36-character run, so the result is the empty
		// string, not null.
		assertEquals("", SmsReader.getPatternFromNativeSmsList(new String[] { "Code: [0-9a-fA-F-]+" }, "[0-9a-fA-F-]{36}"));
	}
}
