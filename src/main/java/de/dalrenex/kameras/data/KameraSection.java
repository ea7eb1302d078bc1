/*
 * Groups cameras under a name, holding them in a list that getCameras exposes directly. Identity
 * is the name alone: equals and hashCode ignore the camera list, so two sections with the same
 * name but different cameras are equal.
 */
package de.dalrenex.kameras.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Ein zusammenhängender Abschnitt von Videokameras.
 * 
 */
public class KameraSection implements Serializable {

	/** Versions-UID. */
	private static final long serialVersionUID = 1L;

	/** Name des Querschnitts. */
	private String name;

	/** Abschnitt der Videokameras */
	private final List<Kamera> kameras = new ArrayList<Kamera>();

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * Returns the live internal list, not a copy; adding or removing through it changes this
	 * section.
	 */
	public List<Kamera> getCameras() {
		return this.kameras;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null name hashes to 31, as KameraImpl does for a null id.
		result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof KameraSection)) {
			return false;
		}
		final KameraSection other = (KameraSection) obj;
		if (this.name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!this.name.equals(other.name)) {
			return false;
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Falls back to Object's class-and-hash text when no name is set.
		return this.name != null ? name : super.toString();
	}

}
