/*
 * Holder for a track's id, language and numeric type, filled by the constructor.
 */
package com.dorsafen.uk.jado.ExoPlayer;

public class Track {
	
	public int id;
	public String language;
	public int type;
	
	public Track(int id, String language, int type) {
		this.id = id;
		this.language = language;
		this.type = type;
	}
}
