/*
 * Holds one track's descriptive fields and its kind, and moves between components as a Parcelable.
 * Identity rests on uri alone, and the kind decides whether a track is opened from the assets,
 * offered for download or shared.
 */
package com.ixtato.naywamitegovuanguosept;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An ASSET track's uri is a file name inside the playlist's assets folder.
 */
public class AudioItem implements Parcelable {

	/**
	 * Values of the *_track_types arrays: asset, file, stream, playlist.
	 */
	public enum TrackType {
		ASSET, FILE, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * Case-insensitive; an unknown or missing value is a remote FILE.
		 */
		public static TrackType fromString(String s) {
			// Example: " Stream " trims to STREAM, while "radio" and null both give FILE.
			if (s != null) {
				String value = s.trim();
				for (TrackType type : values()) {
					if (type.name().equalsIgnoreCase(value))
						return type;
				}
			}
			return FILE;
		}
	}

	/**
	 * The same instance is returned by every empty() call.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public String title;
	public String uri;
	public String description;
	public String artists = "";
	public String album = "";
	public String year = "";
	public TrackType trackType;

	public AudioItem(String title, String uri, String description, TrackType trackType) {
		this.title = title;
		this.uri = uri;
		this.description = description;
		// A null kind is stored as FILE, so items built through this constructor always have a
		// kind.
		this.trackType = (trackType != null) ? trackType : TrackType.FILE;
	}

	protected AudioItem(Parcel in) {
		title = in.readString();
		uri = in.readString();
		description = in.readString();
		artists = in.readString();
		album = in.readString();
		year = in.readString();
		// Fields are read in the order writeToParcel writes them; the kind travels as its enum
		// name, which valueOf maps back.
		trackType = TrackType.valueOf(in.readString());
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	public boolean isDownloadable() {
		return trackType == TrackType.FILE;
	}

	public boolean hasShareableUri() {
		// Asset tracks are never shareable, and neither is a track with a null or empty uri.
		return trackType != TrackType.ASSET && uri != null && uri.length() > 0;
	}

	public boolean isSameItem(AudioItem other) {
		if (other == null)
			return false;
		// Titles and other text are ignored: two items with the same uri, or both with none, are
		// the same track.
		return (uri == null) ? (other.uri == null) : uri.equals(other.uri);
	}

	public static boolean same(AudioItem a, AudioItem b) {
		// Two nulls count as the same, and null against an item does not.
		if (a == null)
			return b == null;
		return a.isSameItem(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(uri);
		dest.writeString(description);
		dest.writeString(artists);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
