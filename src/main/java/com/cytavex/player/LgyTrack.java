/*
 * Describes one media track by its type and index, with a map of string metadata. The integer
 * constructor turns a type id into a TrackType, and toString prints the index, type and metadata.
 */
package com.cytavex.player;

import java.util.HashMap;
import java.util.Map;

public class LgyTrack {
	public enum TrackType {
		TYPE_VIDEO,
		TYPE_AUDIO,
		TYPE_DATA,
		TYPE_SUBTITLE;
		
		/**
		 * Maps ids 0 to 3 onto the constants in their declared order; any other id, negative ones
		 * included, gives TYPE_VIDEO.
		 */
		private static TrackType fromId(int id) {
			TrackType ret;
			switch(id) {
			case 0:
				ret = TYPE_VIDEO;
				break;
			case 1:
				ret = TYPE_AUDIO;
				break;
			case 2:
				ret = TYPE_DATA;
				break;
			case 3:
				ret = TYPE_SUBTITLE;
				break;
			default:
				ret = TYPE_VIDEO; // unknown ids fall back to video
				break;
			}
			return ret;
		}
	}
	private final TrackType type;
	private final int index;
	private final Map<String, String> metadata = new HashMap<String, String>();
	
	public LgyTrack(int id, int index) {
		this.type = TrackType.fromId(id);
		this.index = index;
	}
	
	public LgyTrack(TrackType type, int index) {
		this.type = type;
		this.index = index;
	}
	
	public TrackType getType() {
		return this.type;
	}
	
	public int getIndex() {
		return this.index;
	}
	
	private void addMetadata(String key, String val) {
		metadata.put(key, val);
	}
	
	public String getMetadata(String key) {
		return metadata.get(key);
	}
	
	/**
	 * Returns the track's own map, not a copy, so changes by a caller show up in this track.
	 */
	public Map<String, String> getMetadatas() {
		return metadata;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("Track #").append(this.index).append(" of type ").append(this.type).append("\n");
		str.append("\tMetadata : ").append(this.metadata);
		return str.toString();
	}
}
