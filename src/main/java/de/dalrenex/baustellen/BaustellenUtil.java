package de.dalrenex.baustellen;

import de.dalrenex.R;
import de.dalrenex.baustellen.data.Baustelle;

import java.util.Date;

/**
 * This is a static helper only; the private constructor prevents instances.
 */
public final class BaustellenUtil {

	private BaustellenUtil(){
	}
	
	/**
	 * Bestimmt auf Basis des Baustellendatums und des Wichtigkeitsgrads das anzuzeigende Symbol (ressource)
	 * @param baustelle die Baustelle
	 * @return die id der Res-datei
	 */
	public static int bestimmeBaustellenSymbolResource(final Baustelle baustelle){
		
		// "Now" is taken once, so each icon reflects a single moment. An unknown start counts as
		// begun.
		final Date now = new Date();
		int drawableResource = R.drawable.ic_baustelle;
		if(baustelle.isVorBauBeginnHinweisen()){
			drawableResource = R.drawable.ic_baustelle_wichtig;
		}
		
		// A future start overrides the current icon. For example, a flagged entry starting
		// tomorrow gets ic_baustelle_geplant_wichtig and an unflagged one gets
		// ic_baustelle_geplant.
		if(baustelle.getBeginn() != null && baustelle.getBeginn().after(now)){
			if(baustelle.isVorBauBeginnHinweisen())
			{
				drawableResource = R.drawable.ic_baustelle_geplant_wichtig;
			}else{
				drawableResource = R.drawable.ic_baustelle_geplant;
			}
		}
		
		
		return drawableResource;
	}


}
