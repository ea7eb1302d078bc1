package de.dalrenex.kameras.data;

/**
 * Camera that reloads its image after an interval given in seconds.
 */
public interface Webcam extends Kamera {

	/**
	 * Setzt die Intervall-Dauer der Webcam in Sekunden.
	 * @param seconds Intervall-Dauer in Sekunden.
	 */
	void setRefreshIntervall(int seconds);

	/**
	 * @return Intervall-Dauer der Webcam in Sekunden.
	 */
	int getRefreshIntervall();
}
