package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import com.cytavex.hss.HSSDownloadPlaylist;
import com.cytavex.hss.HSSDownloadSegment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * basic parser for Apple HTTP live streaming manifests
 */
public final class ManifestParser {

	/**
	 * Holds the manifest path up to and including its last '/', for example "/a/b/master.m3u8"
	 * becomes "/a/b/". Relative entries are appended to it.
	 */
	private String basePath = null;


	/**
	 * parse manifest
	 * @param data the manifest content
	 * @return true if the manifest was parsed
	 */
	public final boolean parse(byte[] data) {
		InputStream is = null;
		InputStreamReader r = null;
		BufferedReader rd = null;
		try {
			// create a new input stream reader
			is = new ByteArrayInputStream(data);
			r = new InputStreamReader(is, "UTF-8");
			rd = new BufferedReader(r);
			// read content of the input stream
			String line = null;
			// Parsing keeps state from line to line. A tag line sets inSegment or inVariant, and
			// the next non-tag line is read as that entry's URI.
			while ((line = rd.readLine()) != null) {
				if(TextUtils.isEmpty(line)) {
					// skip if line is empty
					continue;
				}
				if(line.startsWith("#EXT")) {
					// properties / special tags
					if(line.startsWith("#EXT-X-DXDRMINFO:")) {
						// DxDrm-HLS
						final HashMap<String, String> map = new HashMap<String, String>();
						// A line with no ':' or no HEADER attribute is skipped without error.
						if(parseAttributes(line, map) && (map.get("HEADER") != null)) {
							final byte[] drmData = ProtectionUtils.decode(map.get("HEADER"));
							// Headers from this tag and from matching #EXT-X-KEY lines go into the
							// same list under key 2, in manifest order.
							ArrayList<byte[]> keys = drmKeys.get(2);
							if(keys == null) {
								keys = new ArrayList<byte[]>();
								drmKeys.put(2, keys);
							}
							keys.add(drmData);
						}
						// end DxDrm
					}
					else if(line.startsWith("#EXT-X-KEY:")) {
						// parse protection information
						final HashMap<String, String> map = new HashMap<String, String>();
						if(parseAttributes(line, map)) {
							final String keyFormat = map.get("KEYFORMAT");
							if((keyFormat != null) && keyFormat.toUpperCase().contains("99D4007A-0283-4A8A-95F0-0578006354F0")) {
								final String uri = map.get("URI");
								int sep = uri.indexOf("DRM-INFO=");
								if(sep >= 0) {
									// 9 is the length of "DRM-INFO=", so the substring starts just
									// after the '='.
									final byte[] drmInfo = ProtectionUtils.decode(uri.substring(sep + 9));
									final String start = "<Protection><ProtectionHeader SystemID=\"9a04f079-9840-4286-ab92-e65be0885f95\">";
									final String end = "</Protection>";
									// The decoded bytes are read as UTF-16 text. Only the text
									// between the opening header tag and the closing tag is kept,
									// and it is decoded again.
									final String drmXml = new String(drmInfo, "UTF-16");
									int sId = drmXml.indexOf(start);
									sep = drmXml.indexOf(end);
									if((sId >= 0) && (sep >= 0)) {
										final byte[] headerData = ProtectionUtils.decodeBytes(drmXml.substring(sId + start.length(), sep).getBytes("UTF-8"));
										ArrayList<byte[]> headerKeys = drmKeys.get(2);
										if(headerKeys == null) {
											headerKeys = new ArrayList<byte[]>();
											drmKeys.put(2, headerKeys);
										}
										headerKeys.add(headerData);
									}
								}
							}
							else { // other drm
								ArrayList<byte[]> defaultDrmKeys = drmKeys.get(3);
								if(defaultDrmKeys == null) {
									defaultDrmKeys = new ArrayList<byte[]>();
									drmKeys.put(3, defaultDrmKeys);
								}
								String keyUri = map.get("URI");
								// A key tag without a URI, such as METHOD=NONE, adds no key.
								if(keyUri != null && !keyUri.startsWith("http")) {
									// A relative key URI gets only the base path, with no scheme
									// or host, unlike the playlist URLs below.
									keyUri = basePath + keyUri;
								}
								// add key uri path
								if(keyUri != null)
									defaultDrmKeys.add(keyUri.getBytes());
							}
						}
					}
					else if(line.startsWith("#EXTINF:")) {
						// start parsing media file
						inSegment = true;
					}
					else if(line.startsWith("#EXT-X-STREAM-INF:")) {
						// start parsing variant playlist
						inVariant = true;
						// parse bandwidth
						final HashMap<String, String> map = new HashMap<String, String>();
						if(parseAttributes(line, map)) {
							final String bw = map.get("BANDWIDTH");
							if(bw != null) {
								try {
									// bandwidth carries over to the next variant URI line. An
									// unparsable value sets it to 0, and a missing BANDWIDTH
									// leaves the previous value in place.
									bandwidth = Long.parseLong(bw);
								}
								catch (NumberFormatException e) {
									bandwidth = 0;
								}
							}
						}
					}
					else if(line.startsWith("#EXT-X-MEDIA:")) {
						// parse media nodes
						// search for type and uri; a rendition without a URI has no playlist of its own
						final HashMap<String, String> map = new HashMap<String, String>();
						if(parseAttributes(line, map) && map.get("URI") != null) {
							String url = map.get("URI");
							if(!url.startsWith("http")) {
								url = manifestUri.getScheme() + "://" + manifestUri.getEncodedAuthority() + basePath + url;
							}
							// create a new downloadable
							final HSSDownloadPlaylist playlist = new HSSDownloadPlaylist();
							playlist.download = true;
							// Media playlists get index -1, while variants get their position in
							// playlists.
							playlist.index = -1;
							playlist.type = map.get("TYPE");
							playlist.url = url;
							// add to playlist
							playlists.add(playlist);
						}
					}
				}
				else {
					if(inSegment) {
						// Only a line starting with "http" counts as absolute. Otherwise the base
						// path is prefixed, and originalUri keeps the line as written.
						final String url = !line.startsWith("http") ? basePath + line : line;
						// The segment index is its position in segments, so indices run 0, 1, 2...
						// in manifest order.
						final HSSDownloadSegment item = new HSSDownloadSegment(url, segments.size());
						item.originalUri = line;
						segments.add(item);
					}
					else if(inVariant) { // end of a variant playlist
						if(!line.startsWith("http")) {
							line = manifestUri.getScheme() + "://" + manifestUri.getEncodedAuthority() + basePath + line;
						}
						final HSSDownloadPlaylist playlist = new HSSDownloadPlaylist();
						playlist.index = playlists.size();
						playlist.url = line;
						playlist.type = "variant";
						playlist.bitrate = bandwidth;
						playlists.add(playlist);
					}
					// reset state
					inSegment = false;
					inVariant = false;
				}
			}
			// Returns true even if no tag was found. This class never clears playlists, segments
			// or drmKeys, so repeated calls add to them.
			return true;
		}
		catch (Exception ex) {
			// Any exception ends parsing with false, and entries added before it stay in the
			// lists.
			ex.printStackTrace();
		}
		finally {
			// close input stream readers
			if(rd != null) {
				try {
					rd.close();
				}
				catch (Throwable th) {}
			}
			if(r != null) {
				try {
					r.close();
				}
				catch (Throwable th) {}
			}
			if(is != null) {
				try {
					is.close();
				}
				catch (Throwable th) {}
			}
		}
		// parsing failed
		return false;
	}


	/**
	 * parse attributes
	 * @param original the line to parse
	 * @param attributes the hashmap where to save the parsed attributes
	 * @return true if found attributes
	 */
	private static boolean parseAttributes(String original, HashMap<String, String> attributes) {
		// startPos is 0 when there is no ':', which marks the line as having no attributes.
		final int startPos = original.indexOf(":") + 1;
		final boolean found;
		if(startPos > 0) {
			// Values are split at every ',', whether quoted or not.
			final String[] buf = original.substring(startPos).trim().split(",");
			for (String value : buf) {
				final int sepPos = value.indexOf("=");
				// Items with no '=', or with '=' as the first character, are skipped.
				if(sepPos > 0) { // found separator
					String v = value.substring(sepPos + 1);
					if(v.startsWith("\"")) {
						// A quoted value loses its first and last characters and is URL-decoded,
						// so '+' becomes a space. Unquoted values are stored as written.
						v = URLDecoder.decode(v.substring(1, v.length() - 1)); // remove quotes
					}
					attributes.put(value.substring(0, sepPos), v);
				}
			}
			found = true;
		}
		else {
			found = false;
		}
		return found;
	}


	/**
	 * constructor
	 */
	public ManifestParser(String uri) {
		// Throws IllegalArgumentException when the path contains no ".m3u8" anywhere.
		manifestUri = Uri.parse(uri);
		basePath = manifestUri.getPath();
		// safety check, extension check... not so safe but *should* work >.>
		if(basePath.indexOf(".m3u8") < 0) {
			throw new IllegalArgumentException("Manifest must have a .m3u8 in URL");
		}
		// setup base path, remove last part
		basePath = basePath.substring(0, basePath.lastIndexOf('/') + 1);
	}

	// flags
	private boolean inSegment = false, inVariant = false;
	private long bandwidth = 0;
	private Uri manifestUri = null;
	// parsed playlists / parts
	public ArrayList<HSSDownloadPlaylist> playlists = new ArrayList<HSSDownloadPlaylist>();
	public ArrayList<HSSDownloadSegment> segments = new ArrayList<HSSDownloadSegment>();
	public HashMap<Integer, ArrayList<byte[]>> drmKeys = new HashMap<Integer, ArrayList<byte[]>>();

}
