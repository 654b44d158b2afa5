package com.evsatix.bdsclient.connection;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads a whole stream into a UTF-8 string. A null stream (an error reply with no body) gives "".
 */
public class StreamConverter {

	public static String convertStreamToString(InputStream is) throws IOException {
		if (is == null) {
			return "";
		}
		try {
			return new String(is.readAllBytes(), "UTF-8");
		} finally {
			is.close();
		}
	}

	public static String convertGZIPStreamToString(GZIPInputStream gis) throws IOException {
		return convertStreamToString(gis);
	}
}
