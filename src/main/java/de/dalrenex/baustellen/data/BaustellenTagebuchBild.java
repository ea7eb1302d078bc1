package de.dalrenex.baustellen.data;

import java.io.Serializable;
import java.net.URL;

/**
 * Hierbei handelt es sich um ein Bild des Baustellentagebuches. Mehrere dieser Bilder {@link #getImage()} können zu einem Thema
 * {@link #getDescription()} inkl. Vorschaubild {@link #getThumbnail()} gebündelt werden
 * 
 */
public interface BaustellenTagebuchBild extends Serializable {

	/**
	 * Daten-URL/Adresse von diesem Bild
	 * 
	 * @return the bild
	 */
	URL getImage();

	/**
	 * Daten-URL/Adresse von diesem Bild
	 * 
	 * @param bild
	 *            the bild to set
	 */
	void setImage(URL bild);

	/**
	 * Vorschaubild/-URL vom Bild {@link #getImage()}
	 * @return the vorschaubild
	 */
	URL getThumbnail();

	/**
	 * Vorschaubild/-URL vom Bild {@link #getImage()}
	 * @param vorschaubild
	 *            the vorschaubild to set
	 */
	void setThumbnail(URL vorschaubild);

	/**
	 * Beschreibung des Bildes {@link #getImage()}
	 * @return the beschreibung
	 */
	String getDescription();

	/**
	 * Beschreibung des Bildes {@link #getImage()}
	 * 
	 * @param beschreibung
	 *            the beschreibung to set
	 */
	void setDescription(String beschreibung);
}
