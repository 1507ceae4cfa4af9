/*
 * Serializable description of one playlist rendition: its URL, bitrate, type, redirect data,
 * index, download choice and segment list. Equality is a case-insensitive URL match, and
 * addSegment creates the list on first use without dropping duplicates.
 */
package com.cytavex.hss;

import java.io.Serializable;
import java.util.ArrayList;

public class HSSDownloadPlaylist implements Serializable {

	private static final long serialVersionUID = -4829008939828843316L;

	public String url;
	public long bitrate;
	public String type;
	public String originalUrl;
	public String representationId;
	public String redirectedUri;
	public boolean redirectionChecked;

	public int index;
	public boolean download = false;

	public ArrayList<HSSDownloadSegment> segments;

	@Override
	public boolean equals(Object o) {
		return (o instanceof HSSDownloadPlaylist && null != url && url.equalsIgnoreCase(((HSSDownloadPlaylist)o).url));
	}

	public void addSegment(HSSDownloadSegment segment) {
		if (null == segments)
			segments = new ArrayList<HSSDownloadSegment>();
		segments.add(segment);
	}

}
