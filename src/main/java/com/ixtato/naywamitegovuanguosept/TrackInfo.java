/*
 * Plain holder for four text tags; the fields start empty, so readers never see null.
 */
package com.ixtato.naywamitegovuanguosept;

/**
 * Tags read from a track. A tag that is missing is an empty string.
 */
public class TrackInfo {
	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";
}
