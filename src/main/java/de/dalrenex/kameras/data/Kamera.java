/*
 * Defines the camera contract as both a serializable object and a map cluster item, so camera
 * objects can be serialized and handed to the map clustering library. Positions are exchanged as
 * LatLng lists. Each camera may point to the KameraSection that groups it.
 */
package de.dalrenex.kameras.data;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.io.Serializable;
import java.util.List;

/**
 * Video- oder Webkamera
 * 
 */
public interface Kamera extends Serializable, ClusterItem {

	String getUrl();

	void setUrl(String url);

	String getName();

	String getId();

	boolean isActive();

	void setActive(boolean active);

	KameraType getType();

	String getDescription();

	void setDescription(String description);

	void setType(KameraType type);

	void setId(String id);

	void setName(String name);

	KameraSection getSection();

	void setSection(KameraSection section);

	List<LatLng> getLocations();

	/**
	 * Setzt die Positionen.
	 * @param positions Liste der Positionen.
	 */
	void setLocations(List<LatLng> positions);
}
