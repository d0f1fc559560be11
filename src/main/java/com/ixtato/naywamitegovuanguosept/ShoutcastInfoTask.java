/*
 * doInBackground runs off the main thread: fetch downloads the status page for the stream's host
 * and port, and StreamMetadata.parse reads it. The result is either the metadata or an Integer
 * error code. onResult runs on the main thread unless the task was cancelled. It turns an error
 * code into onError followed by the empty metadata, so the listener always gets exactly one
 * onResolved.
 */
package com.ixtato.naywamitegovuanguosept;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream server's status page, <scheme>://<host>:<port>/7.html, into a
 * StreamMetadata. When the page cannot be fetched (-1) or holds no status line (-3), the listener
 * gets onError(url, code) and then onResolved(StreamMetadata.empty()).
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
	private static final int TIMEOUT_MS = 10000;

	private final LoadListener.ResolveListener listener;
	/**
	 * Set in doInBackground and read in onResult, so onError can name the stream that failed.
	 */
	private String url;

	public ShoutcastInfoTask(LoadListener.ResolveListener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(String... urls) {
		url = urls[0];
		String html;
		try {
			html = fetch(url);
		} catch (IOException e) {
			e.printStackTrace();
			return Integer.valueOf(-1);
		}
		StreamMetadata metadata = StreamMetadata.parse(html);
		// A page that downloads but holds no parsable body gives -3, kept apart from the -1 of a
		// failed fetch.
		return metadata != null ? metadata : Integer.valueOf(-3);
	}

	@Override
	protected void onResult(Object result) {
		if (result instanceof StreamMetadata) {
			listener.onResolved((StreamMetadata) result);
		} else {
			listener.onError(url, ((Integer) result).intValue());
			listener.onResolved(StreamMetadata.empty());
		}
	}

	private static String fetch(String streamUrl) throws IOException {
		URL stream = new URL(streamUrl);
		// Only the scheme, host and port are kept; the stream's own path and query are replaced.
		// Example: a stream at path /live?x=1 on port 8000 gives /7.html on the same host and port
		// 8000.
		URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) status.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Such servers answer a client without a browser User-Agent with the stream itself
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// A reply other than 200 is treated like a network failure, and doInBackground turns
			// it into -1.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + status);
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			// Runs after the input stream is closed, including when reading throws.
			connection.disconnect();
		}
	}
}
