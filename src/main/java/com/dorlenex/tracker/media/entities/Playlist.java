/*
 * Playlist entity holding an id, a display name and a Type, with defaults 0, empty string and
 * D_NORMAL. getType(String) turns a stored type name back into a Type, and replacePlaylistName
 * swaps placeholder tokens in a name for translated text.
 */
package com.dorlenex.tracker.media.entities;

import com.obvizo.library.i18n.Texte;

public class Playlist {
	private int id = 0;
	
	private String name = "";
	
	public enum Type {
		A_LAST,
		B_RECENT,
		C_QUICKLIST,
		D_NORMAL,
		E_NEWPLAYLIST,
		F_HELP
	};

	private Type type = Type.D_NORMAL;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Type getType() {
		return type;
	}
	
	public Type getType(String type) {
		// Matches on the enum constant name. Only A_LAST, B_RECENT and C_QUICKLIST are recognised;
		// anything else, including null, gives D_NORMAL.
		return (Type.A_LAST.toString().equals(type)) ? Type.A_LAST : (Type.B_RECENT.toString().equals(type)) ? Type.B_RECENT : (Type.C_QUICKLIST.toString().equals(type)) ? Type.C_QUICKLIST : Type.D_NORMAL;		
	}

	public void setType(Type type) {
		this.type = type;
	}

	
	public static String replacePlaylistName(String inName, Texte t) {
		String name = inName.replace("RECENT_PLAYED", t.get(com.obvizo.library.i18n.T.RECENT_PLAYED));
		name = name.replace("LAST_PLAYED", t.get(com.obvizo.library.i18n.T.LAST_LISTEN));
		name = name.replace("DEFAULT_PLAYLIST_NAME", t.get(com.obvizo.library.i18n.T.DEFAULT_PLAYLIST_NAME));
		return name.replace("QUICKLIST", t.get(com.obvizo.library.i18n.T.QUICKLIST));
	}
	
}
