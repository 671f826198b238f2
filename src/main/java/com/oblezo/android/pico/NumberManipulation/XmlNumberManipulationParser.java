package com.oblezo.android.pico.NumberManipulation;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the number manipulation rules file the server sent (kept in the app's files under
 * xmlfileName) into NumberManipulationManager.
 */
public class XmlNumberManipulationParser {
	private static final String TAG = "XmlNumberManipulationParser";

	public static final String xmlfileName = "number_manipulation.xml";

	public void parse() {
		try {
			InputStream in = AndroidAdapter.getContext().openFileInput(xmlfileName);
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				// With namespace awareness on, the handler gets local names apart from any prefix.
				factory.newSAXParser().parse(in, new XmlNumberManipulationHandler());
			} finally {
				in.close();
			}
			// Runs only after a complete parse. A missing file (FileNotFoundException) or a parse
			// error is logged and init is skipped.
			NumberManipulationManager.getInstance().init();
		} catch (Exception e) {
			Log.e(TAG, "parse " + e);
		}
	}
}
