/*
 * Implements Kamera as a mutable bean whose identity is its id alone. equals and hashCode compare
 * only id, so two instances with the same id but different names, URLs or positions are equal and
 * collide in sets and maps. Positions are stored internally as a primitive latitude/longitude
 * array and converted to and from LatLng in synchronized accessors. The cluster-item methods
 * getPosition, getTitle and getSnippet derive their values from those positions, the name and the
 * description.
 */
package de.dalrenex.kameras.data;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KameraImpl implements BitCtrlVideoKamera {

	/** Die Versions-UID. */
	private static final long serialVersionUID = 1L;

	/** ID */
	private String id;

	/** Name der Kamera */
	private String name = "";

	/** Description der Kamera */
	private String description = "";

	/** URL */
	private String url;

	/** Status */
	private boolean active = false;

	/** Kamera-Type */
	private KameraType type = KameraType.BITCTRL;

	/** Abschnitt */
	private KameraSection section;

	/** Kamera-Positionen auf der Karte */
	private double[][] locations = new double[0][0];

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Returns the bare name, which is null if setName was given null; a fresh instance yields
		// the empty string.
		return this.name;
	}

	/* (non-Javadoc)
	 * @see de.dalrenex.kameras.data.Kamera#getUrl()
	 */
	@Override
	public String getUrl() {
		return this.url;
	}

	/* (non-Javadoc)
	 * @see de.dalrenex.kameras.data.Kamera#setUrl(java.lang.String)
	 */
	@Override
	public void setUrl(final String url) {
		this.url = url;
	}

	/* (non-Javadoc)
	 * @see de.dalrenex.kameras.data.Kamera#getName()
	 */
	@Override
	public String getName() {
		return this.name;
	}

	/* (non-Javadoc)
	 * @see de.dalrenex.kameras.data.Kamera#getId()
	 */
	@Override
	public String getId() {
		return this.id;
	}

	/* (non-Javadoc)
	 * @see de.dalrenex.kameras.data.Kamera#isActive()
	 */
	@Override
	public boolean isActive() {
		return this.active;
	}

	/* (non-Javadoc)
	 * @see de.dalrenex.kameras.data.Kamera#setActive(boolean)
	 */
	@Override
	public void setActive(final boolean active) {
		this.active = active;
	}

	/* (non-Javadoc)
	 * @see de.dalrenex.kameras.data.Kamera#getType()
	 */
	@Override
	public KameraType getType() {
		return this.type;
	}

	/* (non-Javadoc)
	 * @see de.dalrenex.kameras.data.Kamera#setType(de.dalrenex.kameras.data.KameraType)
	 */
	@Override
	public void setType(final KameraType type) {
		this.type = type;
	}

	/* (non-Javadoc)
	 * @see de.dalrenex.kameras.data.Kamera#getDescription()
	 */
	@Override
	public final String getDescription() {
		return this.description;
	}

	/* (non-Javadoc)
	 * @see de.dalrenex.kameras.data.Kamera#setDescription(java.lang.String)
	 */
	@Override
	public final void setDescription(final String description) {
		this.description = description;
	}

	/* (non-Javadoc)
	 * @see de.dalrenex.kameras.data.Kamera#setId(java.lang.String)
	 */
	@Override
	public final void setId(final String id) {
		this.id = id;
	}

	/* (non-Javadoc)
	 * @see de.dalrenex.kameras.data.Kamera#setName(java.lang.String)
	 */
	@Override
	public final void setName(final String name) {
		this.name = name;
	}

	/* (non-Javadoc)
	 * @see de.dalrenex.kameras.data.Kamera#getSection()
	 */
	@Override
	public final KameraSection getSection() {
		return this.section;
	}

	/* (non-Javadoc)
	 * @see de.dalrenex.kameras.data.Kamera#setSection(de.dalrenex.kameras.data.KameraSection)
	 */
	@Override
	public final void setSection(final KameraSection section) {
		this.section = section;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash depends only on id, matching equals; a null id hashes to 31 (31 * 1 + 0).
		result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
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
		// instanceof rather than a class comparison, so a WebcamImpl and a KameraImpl with the
		// same id compare equal.
		if (!(obj instanceof KameraImpl)) {
			return false;
		}
		final KameraImpl other = (KameraImpl) obj;
		// Two instances that both lack an id are equal to each other.
		if (this.id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!this.id.equals(other.id)) {
			return false;
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see de.dalrenex.kameras.data.Kamera#getLocations()
	 */
	@Override
	public synchronized List<LatLng> getLocations() {
		// Builds a new LatLng list from the primitive array on each call and wraps it read-only,
		// so callers cannot change the stored positions through the result. A camera with no
		// positions yields an empty list.
		List<LatLng> result = new ArrayList<LatLng>();
		for (double[] location : locations) {
			result.add(new LatLng(location[0], location[1]));
		}
		return Collections.unmodifiableList(result);
	}

	/* (non-Javadoc)
	 * @see de.dalrenex.kameras.data.Kamera#setLocations(java.util.List)
	 */
	@Override
	public synchronized void setLocations(final List<LatLng> positions) {
		// Replaces the whole array rather than filling it in place. Each row holds latitude at
		// index 0 and longitude at index 1, which is the layout getLocations reads back. A null
		// list throws NullPointerException at size() before the old positions are touched.
		locations = new double[positions.size()][2];
		for (int i = 0; i < locations.length; i++) {
			LatLng pos = positions.get(i);
			locations[i][0] = pos.latitude;
			locations[i][1] = pos.longitude;
		}
	}

	/**
	 * Supplies the single map point used for clustering, taken from the camera's list of
	 * positions.
	 */
	@Override
	public LatLng getPosition() {
		List<LatLng> locations = getLocations();
		// With no positions the camera has no map point and null is returned.
		if (locations == null || locations.isEmpty()) {
			return null;
		}
		// Integer division picks the middle entry: 5 positions give index 2, and 4 positions also
		// give index 2, the later of the two central ones.
		return locations.get(locations.size() / 2);
	}

	/**
	 * Cluster title and snippet reuse the camera's name and description.
	 */
	@Override
	public String getTitle() {
		return getName();
	}

	@Override
	public String getSnippet() {
		return getDescription();
	}

}
