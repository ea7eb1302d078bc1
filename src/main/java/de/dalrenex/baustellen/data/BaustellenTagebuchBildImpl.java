/*
 * Mutable holder for an image URL, a thumbnail URL and a description behind the
 * BaustellenTagebuchBild interface; each field stays null until its setter is called.
 */
package de.dalrenex.baustellen.data;

import java.net.URL;

public class BaustellenTagebuchBildImpl implements BaustellenTagebuchBild {

	/**
	 * A fixed value keeps already serialized instances readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 4169350237402838756L;

	private URL image;
	private URL thumbnail;
	private String description;

	@Override
	public URL getImage() {
		return image;
	}

	@Override
	public void setImage(URL bild) {
		this.image = bild;
	}

	@Override
	public URL getThumbnail() {
		return thumbnail;
	}

	@Override
	public void setThumbnail(URL vorschaubild) {
		this.thumbnail = vorschaubild;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String beschreibung) {
		this.description = beschreibung;
	}
}
