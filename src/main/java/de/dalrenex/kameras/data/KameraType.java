package de.dalrenex.kameras.data;

/**
 * Mögliche Kamera-Typen.
 * 
 */
public enum KameraType {

	/** Kamera der Art BitCtrl. */
	BITCTRL,

	/** Kamera des Services von Straßen.SH. */
	DALRENEX
}
