package de.dalrenex.baustellen.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Bearbeitungsstand einer Baustelle.
 *
 */
public interface BaustellenTagebuchEintrag extends Serializable{
	
	/**
	 * Titel dieses Eintrags {@link #getText()}, z.B. <em>Verlegung von km 30 bis km 100</em>
	 * @return the titel
	 */
	String getTitel();

	/**
	 * Titel dieses Eintrags {@link #getText()}, z.B. <em>Verlegung von km 30 bis km 100</em>
	 * @param titel
	 *            the titel to set
	 */
	void setTitel(String titel);

	/**
	 * Erstellungszeitpunkt dieses Berichts
	 * @return the erstellungszeitpunkt
	 */
	Date getErstellungszeitpunkt();

	/**
	 * Erstellungszeitpunkt dieses Berichts
	 * @param erstellungszeitpunkt
	 *            the erstellungszeitpunkt to set
	 */
	void setErstellungszeitpunkt(Date erstellungszeitpunkt);

	/**
	 * Text dieses Eintrags 
	 * @return the text
	 */
	String getText();

	/**
	 * Text dieses Eintrags 
	 * @param text
	 *            the text to set
	 */
	void setText(String text);
	
	/**
	 * Liefert alle Bilder, die mit diesem Eintrag verknüpft sind. Eine Liste kann auch einen oder keinen Eintrag liefern.
	 * @return the bilderListe
	 */
	ArrayList<BaustellenTagebuchBild> getBilderListe();
	
	/**
	 * Liefert alle Bilder, die mit diesem Eintrag verknüpft sind. Eine Liste kann auch einen oder keinen Eintrag liefern.
	 * @param bilderListe
	 *            the bilderListe to set
	 */
	void setBilderListe(ArrayList<BaustellenTagebuchBild> bilderListe);
	
	
}
