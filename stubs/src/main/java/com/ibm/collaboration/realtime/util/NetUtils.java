// Host stand-in: the host's network helpers, on the JDK's HTTP.
package com.ibm.collaboration.realtime.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class NetUtils {

	/** True when a GET of the URL is answered 2xx. */
	public static boolean urlExists(URL url, boolean flag) {
		try (InputStream body = getInputStreamUsingHttpClient(url)) {
			return body != null;
		} catch (IOException e) {
			return false;
		}
	}

	/** The body of a GET answered 2xx, or null. */
	public static InputStream getInputStreamUsingHttpClient(URL url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			return connection.getResponseCode() / 100 == 2 ? connection.getInputStream() : null;
		} catch (IOException e) {
			return null;
		}
	}

	public static void createLocalFileFromRemoteUrl(URL url, File file) throws IOException {
		try (InputStream in = url.openStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
