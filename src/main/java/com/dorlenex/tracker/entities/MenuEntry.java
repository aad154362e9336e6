package com.dorlenex.tracker.entities;

public class MenuEntry {
	private String name;
	private String name2;
	private Integer image;
	private Integer imageSelected;
	
	/**
	 * @param image
	 * @param name
	 * @param name2
	 */
	public MenuEntry(int image, String name, String name2) {
		super();
		this.name = name;
		this.name2 = name2;
		this.image = image;
	}
	
	public MenuEntry(int image, String name) {
		super();
		this.name = name;
		this.name2 = "";
		this.image = image;
	}

	/**
	 * @param image
	 * @param imageSelected
	 * @param name
	 */
	public MenuEntry(int image, Integer imageSelected, String name) {
		super();
		this.name = name;
		this.image = image;
		this.imageSelected = imageSelected;
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return the name2
	 */
	public String getName2() {
		return name2;
	}
	/**
	 * @param name2 the name2 to set
	 */
	public void setName2(String name2) {
		this.name2 = name2;
	}
	/**
	 * @return the image
	 */
	public int getImage() {
		return image;
	}
	/**
	 * @param image the image to set
	 */
	public void setImage(Integer image) {
		this.image = image;
	}

	/**
	 * @return the imageSelected
	 */
	public int getImageSelected() {
		return imageSelected != null ? imageSelected : image;
	}

	/**
	 * @param imageSelected the imageSelected to set
	 */
	public void setImageSelected(Integer imageSelected) {
		this.imageSelected = imageSelected;
	}	
}
