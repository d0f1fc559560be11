/*
 * Only holds the callback interface that reports resolved stream metadata or an error.
 */
package com.ixtato.naywamitegovuanguosept;

public final class LoadListener {
	public interface ResolveListener {
		void onResolved(StreamMetadata metadata);

		/** code -1: the status page could not be fetched; -3: its reply held no status line. */
		void onError(String text, int code);
	}
}
