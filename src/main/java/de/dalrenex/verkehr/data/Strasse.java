package de.dalrenex.verkehr.data;

import de.dalrenex.tools.LexiComparator;

import java.io.Serializable;

/**
 * Die Straße einer Verkehrsmeldung: Name, Abschnitt und Fahrtrichtung.
 */
public class Strasse implements Serializable, Comparable<Strasse> {

	private static final long serialVersionUID = -3034583129570926131L;

	/**
	 * Fahrtrichtung, in der die Meldung gilt.
	 */
	public enum Richtung {
		Negative, Positive, Beide
	}

	private String name;
	private String segment;
	private Richtung richtung;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSegment() {
		return segment;
	}

	public void setSegment(String segment) {
		this.segment = segment;
	}

	public void setRichtung(Richtung richtung) {
		this.richtung = richtung;
	}

	/**
	 * By name, then by segment, both in natural order.
	 */
	@Override
	public int compareTo(Strasse other) {
		int result = LexiComparator.getInstance().compare(name, other.name);
		if (result == 0) {
			result = LexiComparator.getInstance().compare(segment, other.segment);
		}
		return result;
	}

	@Override
	public String toString() {
		return name + " " + segment;
	}
}
