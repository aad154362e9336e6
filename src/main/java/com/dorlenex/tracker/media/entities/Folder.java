package com.dorlenex.tracker.media.entities;

public class Folder {
	private int id = 0;

	private String name = "";

	private String directory = "";

	private int providerid = 0;

	private boolean a_z_navi = false;

	/**
	 * Stored with toString() and read back with valueOf(). Only LOCALDIR rows are stored; the
	 * other types mark the fixed rows of the folder overview.
	 */
	public enum Type {
		LOCALDIR,
		LOCALDIR_NEW,
		LOCALDIR_HELP,
		LOCALDIR_REFRESH
	};

	private Type type = Type.LOCALDIR;

	public Folder() {
	}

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

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public int getProviderid() {
		return providerid;
	}

	public void setProviderid(int providerid) {
		this.providerid = providerid;
	}

	public boolean isA_z_navi() {
		return a_z_navi;
	}

	public void setA_z_navi(boolean a_z_navi) {
		this.a_z_navi = a_z_navi;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

}
