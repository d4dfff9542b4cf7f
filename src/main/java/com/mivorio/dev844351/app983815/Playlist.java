/*
 * Models a playable track list: the items in display order, a current index into them, and an
 * optional shuffled permutation that next and previous walk in SHUFFLE mode. PlaylistExpander
 * builds instances from resource arrays, fetching podcast feeds where needed. PlaylistLoader saves
 * and restores instances as JSON files with the same fields, including the shuffle order. Access
 * to the index, the order and the items goes through the instance's monitor. toJson also holds
 * that monitor while copying, so a save sees one consistent state. The mode fields are volatile
 * and are read without the lock.
 */
package com.mivorio.dev844351.app983815;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, the repeat and playlist (shuffle) modes, and
 * the metadata the managers copy. The activity and AudioService may share one instance, so the
 * methods that touch the index or the order are synchronized.
 *
 * The current index is always a position in items, the order the list is shown in. In SHUFFLE
 * mode next and previous walk a shuffled order of those positions instead of the list order.
 *
 * A playlist's id is the path the screen gives its expander, e.g.
 * "Audio542430/playlist_983815_844351_542430": the part before the last '/' is the asset folder
 * (src/main/assets/Audio542430) and the part after it the name. Two instances with the same id
 * are the same playlist, even after a reload or an expand.
 */
public class Playlist {

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum PlaylistMode {
		SEQUENTIAL, SHUFFLE
	}

	/** How the playlist came about; the screens always build theirs AUTOMATIC(ally), from resources. */
	public enum Origin {
		AUTOMATIC
	}

	/** Why next is called: a button (MANUAL) or the end of the track playing (TRACK_ENDED). */
	public enum AdvanceReason {
		MANUAL, TRACK_ENDED
	}

	/**
	 * Created on first use by ensureInitialized and shared by every playlist. It is guarded by the
	 * class lock of the two static synchronized methods.
	 */
	private static Random random;

	public String id;
	public String name;
	public String title;
	public String author;
	public String description;
	public String imageUrl;
	/** Folder under src/main/assets holding the asset tracks; empty for none. */
	public String assetFolder = "";
	public String ownerClassName;
	public Origin origin = Origin.AUTOMATIC;
	/**
	 * Volatile, so a mode change made on one thread is seen by next and previous running on
	 * another.
	 */
	public volatile RepeatMode repeatMode = RepeatMode.OFF;
	public volatile PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	/** The service's state when the playlist was last synchronised with it; never null. */
	public volatile AudioService.State playerState = AudioService.State.Stopped;
	/** The tracks in list order. */
	public List<AudioItem> items = new ArrayList<AudioItem>();

	/** The shuffled order: a permutation of the positions in items, or null before any shuffle. */
	private int[] order;
	/**
	 * The raw value may point past the end after items shrink. Every getter checks it against
	 * items and reports -1 instead.
	 */
	private int currentIndex = -1;

	public Playlist() {
	}

	// =============================================================================================
	// Static helpers
	// =============================================================================================

	/**
	 * Whether the resource arrays hold a podcast feed, so the playlist has to be expanded by the
	 * manager (over the network) rather than built directly. The types array comes first.
	 */
	public static boolean isExpandable( Context context, int typesArrayRes, int filesArrayRes ) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray( typesArrayRes );
		String[] files = resources.getStringArray( filesArrayRes );
		// Stops at the shorter array, so extra types or files are ignored.
		for( int i = 0; i < types.length && i < files.length; i++ ) {
			// Compared by identity, so a null or any other type is simply not a podcast.
			if( AudioItem.ContentType.fromTypeName( types[i] ) == AudioItem.ContentType.PODCAST ) return true;
		}
		return false;
	}

	/** Sets up the shared random source the shuffles use; returns true once it is ready. */
	public static synchronized boolean ensureInitialized() {
		// Only the first call creates the Random. The result is always true.
		if( random == null ) random = new Random();
		return true;
	}

	private static synchronized Random random() {
		// Keeps random non-null even when no caller ran ensureInitialized first.
		ensureInitialized();
		return random;
	}

	/** "Audio542430/playlist_x" gives "Audio542430"; a path without '/' gives "". */
	static String folderOf( String path ) {
		if( path == null ) return "";
		int slash = path.lastIndexOf( '/' );
		// Only the last segment is dropped, so "a/b/c" gives "a/b".
		return slash < 0 ? "" : path.substring( 0, slash );
	}

	/** "Audio542430/playlist_x" gives "playlist_x". */
	static String nameOf( String path ) {
		if( path == null ) return null;
		// With no '/', lastIndexOf gives -1 and the whole path is returned.
		return path.substring( path.lastIndexOf( '/' ) + 1 );
	}

	// =============================================================================================
	// Identity
	// =============================================================================================

	/** Whether the other (possibly null) is this playlist: the same id, or the same instance. */
	public boolean isSamePlaylist( Playlist other ) {
		if( other == null ) return false;
		if( other == this ) return true;
		// Two different instances that both have a null id are never the same.
		return id != null && id.equals( other.id );
	}

	/**
	 * Stricter than isSamePlaylist: the same playlist with the same tracks in the same list order,
	 * so positions in one are positions in the other, and the same current track.
	 */
	public boolean matches( Object o ) {
		if( o == this ) return true;
		if( !( o instanceof Playlist ) ) return false;
		Playlist other = ( Playlist ) o;
		// The cheap checks come first: same playlist and same current index, before the tracks are
		// compared.
		if( !isSamePlaylist( other ) || getCurrentIndex() != other.getCurrentIndex() ) return false;
		// Each list is copied under its own lock, so the two playlists are never locked at the
		// same time.
		List<AudioItem> mine = snapshot();
		List<AudioItem> theirs = other.snapshot();
		if( mine.size() != theirs.size() ) return false;
		for( int i = 0; i < mine.size(); i++ ) {
			// Compared position by position, so the same tracks in another order do not match.
			if( !AudioItem.areSame( mine.get( i ), theirs.get( i ) ) ) return false;
		}
		return true;
	}

	/** Whether both play the same tracks in the same order (list order, or the shuffled one). */
	public boolean hasSameOrder( Playlist other ) {
		if( other == null ) return false;
		if( other == this ) return true;
		// For a playlist in SHUFFLE mode, playingOrder may first create its shuffle order as a
		// side effect.
		List<AudioItem> mine = playingOrder();
		List<AudioItem> theirs = other.playingOrder();
		if( mine.size() != theirs.size() ) return false;
		for( int i = 0; i < mine.size(); i++ ) {
			if( !AudioItem.areSame( mine.get( i ), theirs.get( i ) ) ) return false;
		}
		return true;
	}

	/**
	 * A copy taken under the lock, so callers can iterate over it without holding the lock.
	 */
	private synchronized List<AudioItem> snapshot() {
		return new ArrayList<AudioItem>( items );
	}

	private synchronized List<AudioItem> playingOrder() {
		// Holds the lock, which playOrder requires, and copies the items out so the caller never
		// sees the stored order array.
		int[] o = playOrder();
		List<AudioItem> list = new ArrayList<AudioItem>( o.length );
		for( int p : o ) list.add( items.get( p ) );
		return list;
	}

	// =============================================================================================
	// Items and the current index
	// =============================================================================================

	public synchronized int size() {
		return items.size();
	}

	public synchronized boolean isValidIndex( int index ) {
		return index >= 0 && index < items.size();
	}

	/** The item at the index, or null when the index is out of range. */
	public synchronized AudioItem getItem( int index ) {
		return isValidIndex( index ) ? items.get( index ) : null;
	}

	/** -1 when no track is selected. */
	public synchronized int getCurrentIndex() {
		// Checked on every read, so a shrunk items list never yields a stale index.
		return isValidIndex( currentIndex ) ? currentIndex : -1;
	}

	/** Selects the track; an index out of range clears the selection. */
	public synchronized void setCurrentIndex( int index ) {
		currentIndex = isValidIndex( index ) ? index : -1;
	}

	public synchronized AudioItem getCurrentItem() {
		return getItem( currentIndex );
	}

	public synchronized boolean isCurrentIndex( int index ) {
		// The index >= 0 test keeps -1 from matching "no selection".
		return index >= 0 && index == getCurrentIndex();
	}

	/** The key the cache keeps the track's progress under: its url. Null when out of range. */
	public synchronized String getTrackKey( int index ) {
		AudioItem item = getItem( index );
		return item == null ? null : item.url;
	}

	/** The position of the item, first by identity and then as the same track; -1 if absent. */
	public synchronized int indexOf( AudioItem item ) {
		if( item == null ) return -1;
		for( int i = 0; i < items.size(); i++ ) {
			// Identity is tried first, so the exact instance wins over an earlier track that only
			// counts as the same.
			if( items.get( i ) == item ) return i;
		}
		for( int i = 0; i < items.size(); i++ ) {
			if( AudioItem.areSame( items.get( i ), item ) ) return i;
		}
		return -1;
	}

	public synchronized int indexOfUrl( String url ) {
		if( url == null ) return -1;
		for( int i = 0; i < items.size(); i++ ) {
			// Matches on equal url, so when urls repeat the first track with that url wins.
			if( url.equals( items.get( i ).url ) ) return i;
		}
		return -1;
	}

	// =============================================================================================
	// Order, shuffle and advancing
	// =============================================================================================

	/**
	 * Makes a new shuffled order. The current track comes first, so the tracks after it are all
	 * the others, each once.
	 */
	public synchronized void shuffle() {
		int size = items.size();
		List<Integer> positions = new ArrayList<Integer>( size );
		for( int i = 0; i < size; i++ ) positions.add( i );
		// Shuffles all positions, then moves the current one to the front. For three tracks with
		// current 1, a shuffle of [2,1,0] becomes [1,2,0].
		Collections.shuffle( positions, random() );
		int current = getCurrentIndex();
		if( current >= 0 ) {
			// Integer.valueOf matters here: remove(int) would drop the element at that position
			// instead of the value.
			positions.remove( Integer.valueOf( current ) );
			positions.add( 0, current );
		}
		// An empty list gives an empty order, which is still a valid permutation of size 0.
		order = new int[size];
		for( int i = 0; i < size; i++ ) order[i] = positions.get( i );
	}

	/** The shuffled order (a copy), or null before any shuffle. */
	synchronized int[] getShuffleOrder() {
		// Cloned so callers cannot change the stored order.
		return order == null ? null : order.clone();
	}

	/** Sets the shuffled order if it is a permutation of the positions; otherwise drops it. */
	synchronized void setShuffleOrder( int[] newOrder ) {
		// Anything but an exact permutation of the current item count is dropped, so an order
		// saved for a different number of tracks is never used; playOrder then reshuffles.
		order = isPermutation( newOrder, items.size() ) ? newOrder.clone() : null;
	}

	private static boolean isPermutation( int[] o, int size ) {
		if( o == null || o.length != size ) return false;
		// Catches duplicates: [0,0,2] for size 3 fails on the second 0.
		boolean[] seen = new boolean[size];
		for( int p : o ) {
			if( p < 0 || p >= size || seen[p] ) return false;
			seen[p] = true;
		}
		return true;
	}

	/** The positions in the order they play: the list order, or in SHUFFLE mode the shuffled one. */
	private int[] playOrder() {
		// Callers must hold the lock, because this may reshuffle and returns the stored array
		// itself, not a copy.
		int size = items.size();
		if( playlistMode == PlaylistMode.SHUFFLE ) {
			// A missing or stale order, for example after items changed size, is rebuilt on
			// demand, which also moves the current track to the front.
			if( !isPermutation( order, size ) ) shuffle();
			return order;
		}
		// SEQUENTIAL gets a fresh identity array, such as [0,1,2] for three tracks.
		int[] sequential = new int[size];
		for( int i = 0; i < size; i++ ) sequential[i] = i;
		return sequential;
	}

	/**
	 * Linear search that returns -1 when the index is not in the order.
	 */
	private static int positionOf( int[] o, int index ) {
		for( int p = 0; p < o.length; p++ ) {
			if( o[p] == index ) return p;
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. At the end of a track (TRACK_ENDED) ONE_TRACK keeps
	 * the same track. After the last track ALL_TRACKS wraps to the first; otherwise nothing moves.
	 * With no current track the first one in play order is selected.
	 *
	 * @return whether there is a track to play now: false at the end of the list with no wrap
	 */
	public synchronized boolean next( AdvanceReason reason ) {
		int size = items.size();
		if( size == 0 ) return false;
		int current = getCurrentIndex();
		// Only an automatic advance repeats one track; a button press still moves on. With no
		// current track the repeat is skipped and the first track is chosen.
		if( reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && current >= 0 ) return true;
		int[] o = playOrder();
		// Example: with order [2,0,1] and current 0, track 0 sits at position 1, so the target is
		// position 2 and track 1 is selected. From track 1, at position 2, ALL_TRACKS wraps to
		// track 2; otherwise next returns false.
		int position = current < 0 ? -1 : positionOf( o, current );
		int target;
		if( position < 0 ) target = 0;
		else if( position + 1 < size ) target = position + 1;
		else if( repeatMode == RepeatMode.ALL_TRACKS ) target = 0;
		else return false;
		// Stores a list position taken from the play order, so currentIndex always stays an index
		// into items.
		currentIndex = o[target];
		return true;
	}

	/**
	 * Moves to the previous track in play order. Before the first track ALL_TRACKS wraps to the
	 * last; otherwise the selection stays.
	 *
	 * @return whether the selection moved
	 */
	public synchronized boolean previous() {
		int size = items.size();
		if( size == 0 ) return false;
		int[] o = playOrder();
		int current = getCurrentIndex();
		// ONE_TRACK is not consulted here, and with no current track previous selects the first
		// track in play order, just as next does.
		int position = current < 0 ? -1 : positionOf( o, current );
		int target;
		if( position < 0 ) target = 0;
		else if( position > 0 ) target = position - 1;
		else if( repeatMode == RepeatMode.ALL_TRACKS ) target = size - 1;
		else return false;
		currentIndex = o[target];
		return true;
	}

	@Override
	public String toString() {
		// size() takes the lock; id is read without it.
		return "Playlist(" + id + ", " + size() + " items)";
	}

	// =============================================================================================
	// PlaylistLoader
	// =============================================================================================

	/**
	 * Saves a playlist as JSON to a file in the app's private storage, and loads one back. The
	 * file keeps the metadata, the items, the modes, the current index and the time it was saved
	 * (timestamp, ms since the epoch). State is written from the main thread to cancel a load.
	 */
	public static class PlaylistLoader {

		public enum State {
			IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
		}

		/**
		 * Written into every file as "version"; fromJson does not check it.
		 */
		static final int FORMAT_VERSION = 1;

		/**
		 * Volatile, so a CANCELLED written on the main thread is seen by load running on another
		 * thread.
		 */
		public volatile State state = State.IDLE;
		/** When the loaded file was saved, or when save wrote it; ms since the epoch. */
		public long timestamp;

		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader( Playlist playlist ) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return state == State.LOADING;
		}

		public boolean isSaving() {
			return state == State.SAVING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}

		/**
		 * Reads the file. FileNotFoundException when it is missing; IOException when it cannot be
		 * read or is not a playlist. Returns early, leaving no playlist, once state is CANCELLED.
		 */
		public void load( Context context, String filename ) throws IOException {
			// A loader cancelled before load starts stays cancelled and reads nothing.
			if( state == State.CANCELLED ) return;
			state = State.LOADING;
			// Cleared first, so no earlier playlist survives a load that fails or is cancelled.
			playlist = null;
			try {
				byte[] data = readAll( context, filename );
				// Cancellation is checked between the costly steps: after reading, after parsing,
				// and before committing.
				if( state == State.CANCELLED ) return;
				JSONObject json = new JSONObject( new String( data, "UTF-8" ) );
				Playlist p = fromJson( json );
				if( state == State.CANCELLED ) return;
				timestamp = json.optLong( "timestamp", 0L );
				playlist = p;
				// Checked again because a cancel can arrive at any moment. A late cancel leaves
				// the state CANCELLED with playlist set, and createPlaylist then still returns
				// null.
				if( state != State.CANCELLED ) state = State.LOADED;
			}
			catch( FileNotFoundException e ) {
				state = State.FAILED;
				throw e;
			}
			catch( JSONException | RuntimeException e ) {
				// JSON errors and runtime errors, such as an unknown name passed to valueOf, are
				// wrapped so callers only ever see IOException.
				state = State.FAILED;
				throw new IOException( "Not a playlist file: " + filename, e );
			}
			catch( IOException e ) {
				state = State.FAILED;
				throw e;
			}
		}

		private byte[] readAll( Context context, String filename ) throws IOException {
			InputStream in;
			// openFileInput rejects a name with a path separator by throwing
			// IllegalArgumentException. That is turned into FileNotFoundException, so load reports
			// it as a missing file.
			try {
				in = context.openFileInput( filename );
			}
			catch( IllegalArgumentException e ) {
				// A name with a path separator.
				throw new FileNotFoundException( filename );
			}
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while( ( n = in.read( buffer ) ) != -1 ) {
					// A cancel stops the copy early; load then sees CANCELLED and discards the
					// partial data.
					if( state == State.CANCELLED ) break;
					out.write( buffer, 0, n );
				}
				return out.toByteArray();
			}
			finally {
				in.close();
			}
		}

		/** The playlist read by load, or null if load did not succeed. */
		public Playlist createPlaylist( Context context ) {
			// The context is not used. Only a LOADED state hands out the playlist.
			return state == State.LOADED ? playlist : null;
		}

		/**
		 * Writes the playlist given to the constructor, with the current time as its timestamp. The
		 * JSON goes to a temporary file that then replaces the named one, so a reader never sees a
		 * half-written file. A save is short and is not interrupted by CANCEL.
		 */
		public void save( Context context, String filename ) throws IOException {
			if( playlist == null ) throw new IOException( "No playlist to save" );
			// The name must be a plain file name, as openFileOutput requires. It is checked before
			// the state changes, so a bad name leaves the state as it was.
			if( filename == null || filename.length() == 0 || filename.indexOf( File.separatorChar ) >= 0 ) {
				throw new IOException( "Bad file name: " + filename );
			}
			state = State.SAVING;
			try {
				long now = System.currentTimeMillis();
				byte[] data = toJson( playlist, now ).toString().getBytes( "UTF-8" );
				// Written beside the target and renamed over it, so the target holds either the
				// old file or the new one.
				String temporary = filename + ".tmp";
				OutputStream out = context.openFileOutput( temporary, Context.MODE_PRIVATE );
				try {
					out.write( data );
				}
				finally {
					// Closed before the rename, so every byte is flushed under the temporary name.
					out.close();
				}
				File from = context.getFileStreamPath( temporary );
				File to = context.getFileStreamPath( filename );
				// On failure the temporary file is removed and any old file is kept.
				if( !from.renameTo( to ) ) {
					from.delete();
					throw new IOException( "Cannot write " + to );
				}
				// The timestamp changes only after the rename has succeeded.
				timestamp = now;
				state = State.SAVED;
			}
			catch( JSONException e ) {
				// Wrapped so that save, like load, throws only IOException.
				state = State.FAILED;
				throw new IOException( e );
			}
			catch( IOException e ) {
				state = State.FAILED;
				throw e;
			}
		}

		static JSONObject toJson( Playlist p, long timestamp ) throws JSONException {
			JSONObject json = new JSONObject();
			json.put( "version", FORMAT_VERSION );
			json.put( "timestamp", timestamp );
			json.put( "id", p.id );
			json.put( "name", p.name );
			json.put( "title", p.title );
			json.put( "author", p.author );
			json.put( "description", p.description );
			json.put( "imageUrl", p.imageUrl );
			json.put( "assetFolder", p.assetFolder );
			json.put( "ownerClassName", p.ownerClassName );
			// put with a null value leaves the key out, and fromJson's optString reads a missing
			// key back as null.
			json.put( "origin", p.origin == null ? null : p.origin.name() );
			json.put( "repeatMode", p.repeatMode.name() );
			json.put( "playlistMode", p.playlistMode.name() );
			JSONArray items = new JSONArray();
			int[] order;
			// Locks the playlist so the index, the items and the shuffle order are copied from one
			// state. getShuffleOrder takes the same lock again, which is allowed because Java
			// monitors are reentrant.
			synchronized( p ) {
				// Saved as -1 when nothing is selected.
				json.put( "currentIndex", p.getCurrentIndex() );
				for( AudioItem item : p.items ) {
					JSONObject itemJson = new JSONObject();
					itemJson.put( "url", item.url );
					itemJson.put( "title", item.title );
					itemJson.put( "description", item.description );
					itemJson.put( "album", item.album );
					itemJson.put( "artist", item.artist );
					itemJson.put( "year", item.year );
					itemJson.put( "contentType", item.contentType == null ? null : item.contentType.typeName() );
					items.put( itemJson );
				}
				order = p.getShuffleOrder();
			}
			json.put( "items", items );
			if( order != null ) {
				JSONArray o = new JSONArray();
				// Only positions are stored; they refer to the items array written above.
				for( int position : order ) o.put( position );
				json.put( "shuffleOrder", o );
			}
			return json;
		}

		static Playlist fromJson( JSONObject json ) throws JSONException {
			Playlist p = new Playlist();
			p.id = optString( json, "id" );
			p.name = optString( json, "name" );
			p.title = optString( json, "title" );
			p.author = optString( json, "author" );
			p.description = optString( json, "description" );
			p.imageUrl = optString( json, "imageUrl" );
			String folder = optString( json, "assetFolder" );
			// A file without assetFolder takes it from the id, the same way build does.
			p.assetFolder = folder != null ? folder : folderOf( p.id );
			p.ownerClassName = optString( json, "ownerClassName" );
			String origin = optString( json, "origin" );
			// valueOf throws IllegalArgumentException on an unknown name, and load turns that into
			// IOException.
			p.origin = origin == null ? Origin.AUTOMATIC : Origin.valueOf( origin );
			p.repeatMode = RepeatMode.valueOf( json.optString( "repeatMode", RepeatMode.OFF.name() ) );
			p.playlistMode = PlaylistMode.valueOf( json.optString( "playlistMode", PlaylistMode.SEQUENTIAL.name() ) );
			// items is required: getJSONArray throws when it is missing.
			JSONArray items = json.getJSONArray( "items" );
			for( int n = 0; n < items.length(); n++ ) {
				JSONObject itemJson = items.getJSONObject( n );
				AudioItem item = new AudioItem();
				item.url = optString( itemJson, "url" );
				item.title = optString( itemJson, "title" );
				item.description = optString( itemJson, "description" );
				item.album = optString( itemJson, "album" );
				item.artist = optString( itemJson, "artist" );
				item.year = optString( itemJson, "year" );
				item.contentType = AudioItem.ContentType.fromTypeName( optString( itemJson, "contentType" ) );
				// One item without a url, or with a type fromTypeName does not know, makes the
				// whole file unreadable.
				if( item.url == null || item.contentType == null ) throw new JSONException( "Bad item " + n );
				p.items.add( item );
			}
			JSONArray o = json.optJSONArray( "shuffleOrder" );
			if( o != null ) {
				int[] order = new int[o.length()];
				for( int n = 0; n < order.length; n++ ) order[n] = o.getInt( n );
				// Set after all items are added, because the permutation check uses the item
				// count.
				p.setShuffleOrder( order );
			}
			// Set last, so the index is checked against the loaded items; an index out of range
			// becomes -1.
			p.setCurrentIndex( json.optInt( "currentIndex", -1 ) );
			return p;
		}

		/** The string, or null when the key is missing or JSON null. */
		private static String optString( JSONObject json, String key ) {
			// isNull covers both a missing key and JSON null. optString alone would turn JSON null
			// into the text "null".
			return json.isNull( key ) ? null : json.optString( key, null );
		}
	}

	// =============================================================================================
	// PlaylistExpander
	// =============================================================================================

	/**
	 * Builds a playlist from the four parallel arrays of track files, titles, descriptions and
	 * types (see AudioItem.ContentType). addTracks takes the entries as they are; expand, run on a
	 * worker thread, also fetches each podcast feed over HTTP and puts the feed's items with an
	 * audio enclosure in place of the entry, as FILE items. cancel stops expand between entries
	 * and aborts a fetch in progress; build then returns null.
	 */
	public static class PlaylistExpander {

		/**
		 * Used for both connecting and reading on each feed fetch.
		 */
		static final int TIMEOUT_MILLIS = 15000;

		public String id;
		public String name;
		/** The screen's storage name, e.g. "Audio542430/playlist_983815_844351_542430"; see Playlist. */
		public String path;
		public String title;
		public String author;
		public String description;
		public String imageUrl;
		/** Null to derive it from the id (or path). */
		public String assetFolder;
		public String ownerClassName;
		public Origin origin = Origin.AUTOMATIC;
		public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** The tracks so far; addTracks and expand put a new list here, leaving an assigned one alone. */
		public List<AudioItem> items = new ArrayList<AudioItem>();
		/** Why expand failed, or null. */
		public volatile String error;

		/**
		 * These flags are written by expand on its worker thread and read from other threads,
		 * hence volatile.
		 */
		private volatile boolean cancelled;
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean finished;
		/**
		 * The feed connection in progress, so cancel on another thread can disconnect it. It is
		 * null between fetches.
		 */
		private volatile HttpURLConnection connection;

		/**
		 * Takes nothing from the context; every field stays at its default.
		 */
		public PlaylistExpander( Context context ) {
		}

		public PlaylistExpander( String id, String name ) {
			this.id = id;
			this.name = name;
		}

		/** Adds the tracks of the four arrays, without fetching anything; a feed entry is skipped. */
		public PlaylistExpander addTracks( Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes ) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray( filesRes );
			String[] titles = resources.getStringArray( titlesRes );
			String[] descriptions = resources.getStringArray( descriptionsRes );
			String[] types = resources.getStringArray( typesRes );
			// Works on a copy: entries are appended after any tracks already there, and the copy
			// replaces items at the end.
			List<AudioItem> list = new ArrayList<AudioItem>( items );
			for( int i = 0; i < files.length; i++ ) {
				// Titles, descriptions or types that are missing for this index become empty
				// strings through at.
				AudioItem item = entry( files, titles, descriptions, types, i );
				// Feed entries are dropped here; only expand replaces them with their tracks.
				if( item.contentType != AudioItem.ContentType.PODCAST ) list.add( item );
			}
			items = list;
			return this;
		}

		/**
		 * Adds the tracks of the arrays, each feed replaced by its audio items. Blocks while it
		 * fetches; stops at the next entry once cancelled. A feed that cannot be fetched or read
		 * fails the expansion (error is set, build returns null).
		 */
		public PlaylistExpander expand( String[] files, String[] titles, String[] descriptions, String[] trackTypes ) {
			// started is set before the cancel check, so isStarted and isFinished are right even
			// for a call that returns at once.
			started = true;
			try {
				if( cancelled ) return this;
				running = true;
				List<AudioItem> list = new ArrayList<AudioItem>( items );
				for( int i = 0; files != null && i < files.length; i++ ) {
					if( cancelled ) return this;
					AudioItem item = entry( files, titles, descriptions, trackTypes, i );
					if( item.contentType == AudioItem.ContentType.PODCAST ) {
						try {
							// The feed's items are inserted where the feed entry stood, keeping
							// the order of the arrays.
							list.addAll( fetchFeed( item.url ) );
						}
						catch( IOException | XmlPullParserException e ) {
							// A failure caused by a cancel leaves error null; build still returns
							// null because cancelled is set.
							if( !cancelled ) error = "Cannot read the feed " + item.url + ": " + e;
							// Returning here leaves items unchanged and discards the partial list.
							return this;
						}
					}
					else list.add( item );
				}
				// Committed only when not cancelled, so a cancel after the last entry also
				// discards the list.
				if( !cancelled ) items = list;
				return this;
			}
			finally {
				// In finally, so the flags are right even when a RuntimeException escapes.
				running = false;
				finished = true;
			}
		}

		private static String at( String[] array, int i ) {
			// A missing or short array gives "" instead of failing, and values are trimmed.
			return array != null && i < array.length ? array[i].trim() : "";
		}

		/** The entry as an item. A missing or unknown type is taken from the url. */
		private static AudioItem entry( String[] files, String[] titles, String[] descriptions, String[] types, int i ) {
			String url = at( files, i );
			AudioItem.ContentType type = AudioItem.ContentType.fromTypeName( at( types, i ) );
			if( type == null ) {
				String lower = url.toLowerCase( Locale.US );
				type = lower.startsWith( "http:" ) || lower.startsWith( "https:" ) ? AudioItem.ContentType.FILE : AudioItem.ContentType.ASSET;
			}
			return new AudioItem( url, at( titles, i ), at( descriptions, i ), type );
		}

		/** The feed's items that have an audio enclosure, as FILE items, in feed order. */
		List<AudioItem> fetchFeed( String feedUrl ) throws IOException, XmlPullParserException {
			HttpURLConnection c = ( HttpURLConnection ) new URL( feedUrl ).openConnection();
			// Published before connecting, so a cancel from another thread can disconnect it.
			connection = c;
			try {
				c.setConnectTimeout( TIMEOUT_MILLIS );
				c.setReadTimeout( TIMEOUT_MILLIS );
				// disconnect does nothing to a connection not made yet, so a cancel that came while
				// connecting is only seen here.
				c.connect();
				if( cancelled ) throw new IOException( "cancelled" );
				int code = c.getResponseCode();
				// Only 200 is accepted. Any other code fails the feed, including a redirect the
				// connection did not follow.
				if( code != HttpURLConnection.HTTP_OK ) throw new IOException( "HTTP " + code );
				InputStream in = c.getInputStream();
				try {
					return parseFeed( in );
				}
				finally {
					in.close();
				}
			}
			catch( RuntimeException e ) {
				// disconnect from cancel, on another thread, can make the connection fail with a
				// RuntimeException (a NullPointerException inside HttpURLConnection) rather than an
				// IOException.
				if( cancelled ) throw new IOException( "cancelled", e );
				throw e;
			}
			finally {
				// Cleared before disconnecting, so a cancel after this point finds no connection
				// to act on.
				connection = null;
				c.disconnect();
			}
		}

		static List<AudioItem> parseFeed( InputStream in ) throws IOException, XmlPullParserException {
			List<AudioItem> result = new ArrayList<AudioItem>();
			XmlPullParser parser = Xml.newPullParser();
			// With namespaces off, a prefixed tag such as itunes:title keeps its prefix in getName
			// and is not taken for title.
			parser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false );
			// A null encoding lets the parser detect it from the XML declaration.
			parser.setInput( in, null );
			AudioItem item = null;
			boolean audio = false;
			for( int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next() ) {
				if( event == XmlPullParser.START_TAG ) {
					String tag = parser.getName();
					if( "item".equals( tag ) ) {
						// Each item starts as FILE with a null url until an audio enclosure is
						// found.
						item = new AudioItem( null, "", "", AudioItem.ContentType.FILE );
						audio = false;
					}
					else if( item != null && "title".equals( tag ) ) {
						// Titles and descriptions outside an item, such as the channel's own, are
						// skipped because item is null there.
						item.title = parser.nextText().trim();
					}
					else if( item != null && "description".equals( tag ) ) {
						item.description = parser.nextText().trim();
					}
					else if( item != null && "enclosure".equals( tag ) && !audio ) {
						// Only reached while !audio holds, so the first audio enclosure of an item
						// wins and later ones are ignored.
						String url = parser.getAttributeValue( null, "url" );
						String type = parser.getAttributeValue( null, "type" );
						if( url != null && isAudio( url, type ) ) {
							item.url = url.trim();
							audio = true;
						}
					}
				}
				else if( event == XmlPullParser.END_TAG && "item".equals( parser.getName() ) ) {
					// Items without an audio enclosure are dropped.
					if( item != null && audio ) result.add( item );
					item = null;
				}
			}
			return result;
		}

		private static boolean isAudio( String url, String type ) {
			// A declared type decides on its own: "audio/mpeg" passes, while "video/mp4" fails
			// even with an .mp3 url.
			if( type != null && type.trim().length() > 0 ) return type.trim().toLowerCase( Locale.US ).startsWith( "audio/" );
			String path = url.toLowerCase( Locale.US );
			int query = path.indexOf( '?' );
			// The query is cut off, so "a.mp3?x=1" still ends in .mp3.
			if( query >= 0 ) path = path.substring( 0, query );
			for( String extension : new String[] { ".mp3", ".m4a", ".aac", ".ogg", ".oga", ".opus", ".wav", ".flac" } ) {
				if( path.endsWith( extension ) ) return true;
			}
			return false;
		}

		/** The playlist, or null when expand failed or was cancelled. */
		public Playlist build() {
			// Returns null for a cancel and for a failure alike; error tells them apart.
			if( cancelled || error != null ) return null;
			Playlist p = new Playlist();
			// id falls back to path, so when id is unset the asset folder below comes from the
			// folder part of path.
			p.id = id != null ? id : path;
			p.name = name != null ? name : nameOf( path );
			p.title = title;
			p.author = author;
			p.description = description;
			p.imageUrl = imageUrl;
			p.assetFolder = assetFolder != null ? assetFolder : folderOf( p.id );
			p.ownerClassName = ownerClassName;
			p.origin = origin != null ? origin : Origin.AUTOMATIC;
			p.playlistMode = playlistMode != null ? playlistMode : PlaylistMode.SEQUENTIAL;
			p.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
			if( items != null ) {
				// The items are copied into the playlist's own list, while the item objects
				// themselves are shared.
				for( AudioItem item : items ) p.items.add( item );
			}
			return p;
		}

		/** Called from another thread; expand stops at the next entry, or now if it is fetching. */
		public void cancel() {
			// Set before disconnecting, so fetchFeed, seeing the failed connection, knows it came
			// from a cancel.
			cancelled = true;
			HttpURLConnection c = connection;
			// Read once into a local, because fetchFeed may clear the field at the same moment.
			if( c != null ) c.disconnect();
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** expand has been called and has not returned yet. */
		public boolean isStarted() {
			// False again once expand has returned.
			return started && !finished;
		}

		/** expand is working through the entries. */
		public boolean isRunning() {
			return running;
		}

		/** expand has returned. */
		public boolean isFinished() {
			return finished;
		}
	}
}
