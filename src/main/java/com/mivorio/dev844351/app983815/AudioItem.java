/*
 * A data holder passed between screens and the player. AudioService reads url and contentType to
 * choose between an asset file descriptor and a URL, and the cache map keys its records by url.
 * Identity is url plus contentType, so two items that differ only in title or other text are the
 * same track. writeToParcel and CREATOR move the seven fields in one fixed order that both sides
 * must keep.
 */
package com.mivorio.dev844351.app983815;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is a file name under the playlist's asset folder for an asset,
 * and an http URL otherwise. Only Parcelable, not Serializable, so putExtra(String, item) stays
 * unambiguous.
 */
public class AudioItem implements Parcelable {

	/**
	 * The track types of the screens' *_track_types arrays, by their lower-case names: "asset",
	 * "file", "stream" and "podcast".
	 */
	public enum ContentType {
		/** A file in src/main/assets, under the playlist's asset folder. */
		ASSET,
		/** A file at an http URL; it can be downloaded to the cache. */
		FILE,
		/** A live stream URL. */
		STREAM,
		/** An RSS feed; the expander replaces it with the feed's audio items, as FILE items. */
		PODCAST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** The array entry for this type. */
		public String typeName() {
			// Locale.US keeps the result the same on devices whose locale changes case rules, such
			// as Turkish with its dotted and dotless i.
			return name().toLowerCase( java.util.Locale.US );
		}

		/** The type for an array entry (case and surrounding blanks ignored), or null if unknown. */
		public static ContentType fromTypeName( String name ) {
			if( name == null ) return null;
			String n = name.trim();
			for( ContentType t : values() ) {
				// For example, " Stream " gives STREAM, while "streams" gives null.
				if( t.name().equalsIgnoreCase( n ) ) return t;
			}
			return null;
		}
	}

	/**
	 * May be null for an item built with the empty constructor or read from a parcel.
	 */
	public String url;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	/**
	 * Null for empty() and possibly for parceled items; isAsset and isCacheable then both return
	 * false, and hasShareableUrl depends on url alone.
	 */
	public ContentType contentType;

	public AudioItem() {
	}

	public AudioItem( String url, String title, String description, ContentType contentType ) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.contentType = contentType;
	}

	/** A copy with the same fields. */
	public AudioItem copy() {
		// Strings are immutable, so sharing them leaves the copy independent of this item.
		AudioItem item = new AudioItem( url, title, description, contentType );
		item.album = album;
		item.artist = artist;
		item.year = year;
		return item;
	}

	/**
	 * A placeholder for "no current track". Its url is empty, which no real track has, so it
	 * matches no real item.
	 */
	public static AudioItem empty() {
		return new AudioItem( "", "", "", null );
	}

	public boolean isAsset() {
		return contentType == ContentType.ASSET;
	}

	/** Files at a URL can be downloaded; assets, streams and feeds cannot. */
	public boolean isCacheable() {
		return contentType == ContentType.FILE;
	}

	/** An asset's url is only a file name inside the app, so it is not worth sharing. */
	public boolean hasShareableUrl() {
		// For example, a FILE item with url "" is not shareable, while a STREAM with a non-empty
		// url is.
		return contentType != ContentType.ASSET && url != null && url.length() > 0;
	}

	/** Null-safe: two nulls are the same, a null and an item are not; items compare by url and type. */
	public static boolean areSame( AudioItem a, AudioItem b ) {
		if( a == b ) return true;
		if( a == null || b == null ) return false;
		// Null urls match each other; for example, two items with url "a.mp3" but types ASSET and
		// FILE are different tracks.
		if( a.url == null ? b.url != null : !a.url.equals( b.url ) ) return false;
		return a.contentType == b.contentType;
	}

	/** Whether the other item (null or empty() allowed) is this track. */
	public boolean isSameAs( AudioItem other ) {
		return other != null && areSame( this, other );
	}

	@Override
	public String toString() {
		// For example, "asset:intro.mp3", or "?:intro.mp3" when the type is null.
		return ( contentType == null ? "?" : contentType.typeName() ) + ":" + url;
	}

	// =============================================================================================
	// Parcelable
	// =============================================================================================

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags ) {
		dest.writeString( url );
		dest.writeString( title );
		dest.writeString( description );
		dest.writeString( album );
		dest.writeString( artist );
		dest.writeString( year );
		// The enum goes by name so that null can be written; the reader turns it back with
		// valueOf.
		dest.writeString( contentType == null ? null : contentType.name() );
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel( Parcel in ) {
			// Reads in exactly the order writeToParcel wrote.
			AudioItem item = new AudioItem();
			item.url = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			String type = in.readString();
			// valueOf throws IllegalArgumentException for a name that is not a constant, unlike
			// fromTypeName, which returns null.
			item.contentType = type == null ? null : ContentType.valueOf( type );
			return item;
		}

		@Override
		public AudioItem[] newArray( int size ) {
			return new AudioItem[size];
		}
	};
}
