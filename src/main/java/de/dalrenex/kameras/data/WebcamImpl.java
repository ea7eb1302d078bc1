package de.dalrenex.kameras.data;

/**
 * The interval defaults to 60 seconds; the setter stores any value, zero or negative included,
 * unchecked.
 */
public class WebcamImpl extends KameraImpl implements Webcam {

	/** Die Versions-UID */
	private static final long serialVersionUID = 1L;

	/** Intervall-Dauer der Webcam */
	private int refreshInterval = 60;

	/* (non-Javadoc)
	 * @see de.dalrenex.kameras.data.Webcam#setRefreshIntervall(int)
	 */
	@Override
	public void setRefreshIntervall(final int seconds) {
		this.refreshInterval = seconds;
	}

	/* (non-Javadoc)
	 * @see de.dalrenex.kameras.data.Webcam#getRefreshIntervall()
	 */
	@Override
	public int getRefreshIntervall() {
		return this.refreshInterval;
	}
}
