/*
 * Serializable record of one media segment: its URI, original URI, byte range and index. Both
 * range ends start at -1, and equality is a case-insensitive URI match, with a null URI equal to
 * nothing.
 */
package com.cytavex.hss;

import java.io.Serializable;

public class HSSDownloadSegment implements Serializable {

	private static final long serialVersionUID = 2841769302761557297L;

	public String uri;
	public String originalUri;
	public long rangeStart;
	public long rangeEnd;

	public int index;

	public HSSDownloadSegment(String url, int index) {
		this.rangeStart = this.rangeEnd = -1;
		this.uri = url;
		this.index = index;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof HSSDownloadSegment && null != uri && uri.equalsIgnoreCase(((HSSDownloadSegment)o).uri));
	}

}
