/*
 * Shows construction sites, traffic reports and cameras from three services as clustered markers
 * on a Google map, each with polylines for its routes, plus a fixed marker and rectangle that
 * launch another app. Data arrives two ways: setUpMapIfNeeded pulls it from the services' static
 * getters on start and resume, and ServiceReceiver gets broadcasts while the fragment is resumed.
 * Each onXChange method swaps that type's items in the ClusterManager and rebuilds its polyline
 * map. The map arrives once, asynchronously; until then map and clusterManager are null and every
 * change method does nothing. Item clicks highlight routes, and info window clicks or picks from a
 * cluster list open a detail activity.
 */
package de.dalrenex.maps;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.widget.ArrayAdapter;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import de.dalrenex.R;
import de.dalrenex.baustellen.BaustellenInfoActivity;
import de.dalrenex.baustellen.BaustellenInfoFragment;
import de.dalrenex.baustellen.BaustellenUtil;
import de.dalrenex.baustellen.data.Baustelle;
import de.dalrenex.baustellen.data.Streckenverlauf;
import de.dalrenex.kameras.data.Kamera;
import de.dalrenex.kameras.data.KameraType;
import de.dalrenex.services.BaustellenService;
import de.dalrenex.services.KameraService;
import de.dalrenex.services.VerkehrService;
import de.dalrenex.ui.image.ImageDetailActivity;
import de.dalrenex.ui.image.ImageDetailFragment;
import de.dalrenex.verkehr.VerkehrInfoActivity;
import de.dalrenex.verkehr.VerkehrInfoFragment;
import de.dalrenex.verkehr.data.Verkehr;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Klasse um die Baustellen, Verkehrsmeldungen und Kameras auf der Karte darzustellen.
 */
public class MapFragment extends SupportMapFragment {

	/**
	 * Corner points of the A7 app polygon, filled once by the static block and handed to
	 * PolygonOptions in erzeugeA7AppLayer.
	 */
	private static final List<LatLng> A7_APP_VERLAUF = new ArrayList<>();

	/**
	 * Position of the A7 app marker, which is added straight to the map and never to the cluster
	 * manager, so it is never grouped with items.
	 */
	private static final LatLng A7_APP_ICON_POSITION = new LatLng(53.971948, 9.900377);

	/**
	 * Width of an unselected construction site route; a selected one is drawn at twice this, so 10
	 * becomes 20.
	 */
	private static final int default_baustellenverlauf_breite = 10;

	/**
	 * Width of an unselected traffic route; selection doubles it the same way, from 10 to 20.
	 */
	private static final int default_verkehrverlauf_breite = 10;

	/**
	 * Southwest and northeast corners used for the first animated camera move and for
	 * moveKameraToSH.
	 */
	private static final LatLngBounds SCHLESWIG_HOLSTEIN = new LatLngBounds(new LatLng(53.382245, 8.413404), new LatLng(
			55.064747, 11.316288));

	static {
		// The points use only two latitudes and two longitudes, so in this order they trace a
		// rectangle corner by corner, and the polygon closes back to the first point.
		A7_APP_VERLAUF.add(new LatLng(54.177925, 9.923084));
		A7_APP_VERLAUF.add(new LatLng(54.177925, 9.963983));
		A7_APP_VERLAUF.add(new LatLng(53.622745, 9.963983));
		A7_APP_VERLAUF.add(new LatLng(53.622745, 9.923084));
	}

	/**
	 * One hidden polyline list per camera, shown only for the camera last clicked;
	 * erzeugeKameraVerlaeufe rebuilds it completely on every camera update.
	 */
	private final Map<Kamera, List<Polyline>> kameraVerlaufMap = new ConcurrentHashMap<>();

	/**
	 * Route polylines per construction site, keyed by the Baustelle object so a clicked cluster
	 * item can find its lines; lookups depend on Baustelle's equals and hashCode.
	 */
	private final Map<Baustelle, List<Polyline>> baustellenVerlaufMap = new ConcurrentHashMap<>();

	/**
	 * Route polylines per traffic report, keyed and looked up the same way as the construction
	 * site map.
	 */
	private final Map<Verkehr, List<Polyline>> verkehrVerlaufMap = new ConcurrentHashMap<>();

	/**
	 * Created in onMapReady right after map is assigned; the change methods test only map, so they
	 * rely on this order.
	 */
	private ClusterManager<ClusterItem> clusterManager;

	/**
	 * Stays null until getMapAsync delivers the map; drawing methods either test it or run only
	 * after it is set.
	 */
	private GoogleMap map;

	/**
	 * Created by erzeugeA7AppLayer; compared against clicked markers to tell the A7 marker apart
	 * from cluster markers.
	 */
	private Marker a7AppMarker;

	/**
	 * Starts hidden and becomes visible only while the A7 marker is the last clicked marker.
	 */
	private Polygon a7AppPolygone;

	/**
	 * Items currently in the cluster manager, kept so the next update can remove exactly these
	 * before adding the new ones.
	 */
	private Collection<Baustelle> aktuelleBaustellen = new ArrayList<>();

	private Collection<Verkehr> aktuelleVerkehrsmeldungen = new ArrayList<>();

	private Collection<Kamera> aktuelleKameras = new ArrayList<>();

	/**
	 * Builds each single item's marker from its type; see BaustellenDefaultClusterRenderer.
	 */
	private BaustellenDefaultClusterRenderer renderer;

	/**
	 * Registered in onResume and unregistered in onPause, so updates are received only while the
	 * fragment is resumed.
	 */
	private final ServiceReceiver serviceReceiver = new ServiceReceiver();

	/**
	 * Acts only on the show-on-map key and only once the A7 layer exists; switching on shows the
	 * marker but leaves the polygon hidden until the marker is clicked, switching off hides both.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			String keyA7AppShowOnMap = MapFragment.this.getResources().getString(R.string.a7app_settings_showonmap);
			if (MapFragment.this.a7AppMarker != null && MapFragment.this.a7AppPolygone != null
					&& keyA7AppShowOnMap.equals(key)) {
				// A missing preference counts as true, so the marker is shown by default.
				if (sharedPreferences.getBoolean(keyA7AppShowOnMap, true)) {
					MapFragment.this.a7AppMarker.setVisible(true);
				} else {
					MapFragment.this.a7AppMarker.setVisible(false);
					MapFragment.this.a7AppPolygone.setVisible(false);
				}
			}
		}
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.google.android.gms.maps.SupportMapFragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Data is pulled here as well as in onResume, and the map request is guarded by the null
		// check inside, so it happens only once.
		setUpMapIfNeeded();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.google.android.gms.maps.SupportMapFragment#onPause()
	 */
	@Override
	public void onPause() {
		// Broadcasts sent while paused are lost, but the next onResume pulls the current data
		// again through setUpMapIfNeeded.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(serviceReceiver);
		super.onPause();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.google.android.gms.maps.SupportMapFragment#onResume()
	 */
	@Override
	public void onResume() {
		// One filter for all three actions; ServiceReceiver tells them apart by action.
		IntentFilter mIntentFilter = new IntentFilter(KameraService.KAMERA_BROADCAST_ACTION);
		mIntentFilter.addAction(BaustellenService.BAUSTELLEN_BROADCAST_ACTION);
		mIntentFilter.addAction(VerkehrService.VERKEHR_BROADCAST_ACTION);
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(serviceReceiver,
				mIntentFilter);
		setUpMapIfNeeded();
		super.onResume();
	}

	/**
	 * Erzeugt die Karte falls noch nicht vorhanden.
	 */
	private void setUpMapIfNeeded() {
		// These calls return at once while map is null, so on the first start the data is added at
		// the end of onMapReady instead.
		onBaustellenChange(BaustellenService.getBaustellen());
		onVerkehrChange(VerkehrService.getVerkehr());
		onKameraChange(KameraService.getKameras());

		// After the first callback map is non-null, so later starts and resumes only refresh the
		// data.
		if (map == null) {

			getMapAsync(new OnMapReadyCallback() {
				
				@Override
				public void onMapReady(GoogleMap googleMap) {
					map = googleMap;

					clusterManager = new ClusterManager<>(getActivity(), map);
					// Replaces the manager's default clustering algorithm with a distance-based
					// one that is not hierarchical.
					clusterManager.setAlgorithm(new NonHierarchicalDistanceBasedAlgorithm<ClusterItem>());
					renderer = new BaustellenDefaultClusterRenderer(getActivity(), map, clusterManager);
					clusterManager.setRenderer(renderer);

					// The cluster manager reclusters when the camera comes to rest, so zooming
					// regroups markers.
					map.setOnCameraIdleListener(clusterManager);
					map.setInfoWindowAdapter(clusterManager.getMarkerManager());
					
					// A click on a single item highlights its routes or shows its camera line;
					// returning false keeps the default behaviour, which opens the info window.
					clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<ClusterItem>() {

						@Override
						public boolean onClusterItemClick(ClusterItem item) {
							if (item instanceof Verkehr) {
								verkehrVerlaeufeAktualisieren((Verkehr) item);
							} else if (item instanceof Baustelle) {
								baustellenVerlaeufeAktualisieren((Baustelle) item);
							} else if (item instanceof Kamera) {
								kameraVerlaeufeAktualisieren((Kamera) item);
							}
							return false;
						}
					});

					// Info window clicks reach this listener only because the map's own info
					// window listener below forwards them to the cluster manager.
					clusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<ClusterItem>() {

						@Override
						public void onClusterItemInfoWindowClick(ClusterItem item) {
							if (item instanceof Baustelle) {
								showBaustellenDetail((Baustelle) item);
							} else if (item instanceof Verkehr) {
								showVerkehrDetail((Verkehr) item);
							} else if (item instanceof Kamera) {
								showKameraDetail((Kamera) item);
							}
						}
					});

					// A cluster click lists its items in a dialog, and choosing one opens the same
					// detail view as an info window click.
					clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<ClusterItem>() {

						@Override
						public boolean onClusterClick(Cluster<ClusterItem> clusterItemCluster) {

							AlertDialog.Builder clusterDialog = new AlertDialog.Builder(getActivity());
							clusterDialog.setIcon(R.drawable.ic_a7appicon);
							clusterDialog.setTitle("Auswählen....");
							final ArrayAdapter<ClusterItem> arrayAdapter = new ClusterItemArrayAdapter(getActivity());
							arrayAdapter.addAll(clusterItemCluster.getItems());
							clusterDialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									// which is the position in the adapter, in the order the
									// cluster's items were added.
									final ClusterItem selectedItem = arrayAdapter.getItem(which);
									if (selectedItem instanceof Baustelle) {
											showBaustellenDetail((Baustelle) selectedItem);
									} else if (selectedItem instanceof Verkehr) {
											showVerkehrDetail((Verkehr) selectedItem);
									} else if(selectedItem instanceof Kamera){
										showKameraDetail((Kamera) selectedItem);
									}
									dialogInterface.dismiss();
								}
							});
							clusterDialog.show();
							return false;
						}
					});

					// Must run after map is set, because erzeugeA7AppLayer does nothing while map
					// is null.
					erzeugeA7AppLayer();
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					map.setBuildingsEnabled(false);

					// The width and height overload does not depend on the map view being laid out
					// yet, so the display size serves as viewport, with padding 0.
					Display display = getActivity().getWindowManager().getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);
					map.animateCamera(CameraUpdateFactory.newLatLngBounds(SCHLESWIG_HOLSTEIN, size.x, size.y, 0));

					// The A7 marker is not a cluster item, so its info window click is handled
					// here and every other click is forwarded to the cluster manager.
					map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

						@Override
						public void onInfoWindowClick(Marker marker) {
							if (MapFragment.this.a7AppMarker != null && MapFragment.this.a7AppMarker.equals(marker)) {
								a7AppStarten();
							} else {
								clusterManager.onInfoWindowClick(marker);
							}
						}
					});

					// The cluster manager no longer receives marker clicks itself, so they are
					// forwarded after the A7 polygon's visibility is updated.
					map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

						@Override
						public boolean onMarkerClick(Marker clickedMarker) {
							a7appVerlaufaktualisieren(clickedMarker);
							clusterManager.onMarkerClick(clickedMarker);
							return false;
						}
					});

					// A click on empty map hides any shown camera line; construction and traffic
					// highlighting is left as it is.
					map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
						
						@Override
						public void onMapClick(LatLng point) {
							for (List<Polyline> kameraVerlaufListe : kameraVerlaufMap.values()) {
								for (Polyline polyline : kameraVerlaufListe) {
									polyline.setVisible(false);
								}
							}	
						}
					});

					// Unregistered again in onDestroy.
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity()
							.getApplicationContext());
					sharedPref.registerOnSharedPreferenceChangeListener(preferenceChangeListener);

					String keyA7AppShowOnMap = MapFragment.this.getResources().getString(
							R.string.a7app_settings_showonmap);

					// Applies the stored setting once here, because the listener fires only on
					// later changes.
					if (MapFragment.this.a7AppMarker != null && MapFragment.this.a7AppPolygone != null) {
						if (sharedPref.getBoolean(keyA7AppShowOnMap, true)) {
							MapFragment.this.a7AppMarker.setVisible(true);
						} else {
							MapFragment.this.a7AppMarker.setVisible(false);
							MapFragment.this.a7AppPolygone.setVisible(false);
						}
					}
					
					// First fill of the cluster manager, since the earlier change calls in
					// setUpMapIfNeeded were skipped while map was null.
					aktuelleBaustellen = Collections.unmodifiableCollection(BaustellenService.getBaustellen());
					for (Baustelle b : aktuelleBaustellen) {
						clusterManager.addItem(b);
					}
					erzeugeBaustellenVerlaeufe(aktuelleBaustellen);
					
					aktuelleVerkehrsmeldungen = Collections.unmodifiableCollection(VerkehrService.getVerkehr());
					for (Verkehr v : aktuelleVerkehrsmeldungen) {
						clusterManager.addItem(v);
					}
					erzeugeVerkehrVerlaeufe(aktuelleVerkehrsmeldungen);
					
					aktuelleKameras = Collections.unmodifiableCollection(KameraService.getKameras());
					for (Kamera k : aktuelleKameras) {
						clusterManager.addItem(k);
					}
					erzeugeKameraVerlaeufe(aktuelleKameras);
				}
			});
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.google.android.gms.maps.SupportMapFragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity()
				.getApplicationContext());
		// Pairs with the registration in onMapReady.
		sharedPref.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
		super.onDestroy();
	}

	/**
	 * Aktualisiert den Flächen Verlauf der A7 App immer wenn der Marker geklickt wird.
	 * 
	 * @param clickedMarker
	 */
	private void a7appVerlaufaktualisieren(Marker clickedMarker) {
		// Any marker click other than the A7 marker hides the polygon again.
		if (a7AppPolygone != null) {
			if (clickedMarker.equals(a7AppMarker)) {
				a7AppPolygone.setVisible(true);
			} else {
				a7AppPolygone.setVisible(false);
			}
		}
	}

	/**
	 * Resets every site route to red and base width, then draws the clicked site's routes in the
	 * selection color at double width; with null or a site without routes everything is simply
	 * reset.
	 */
	private void baustellenVerlaeufeAktualisieren(Baustelle baustelle) {
		// alle Baustellenlayer auf unselektiert setzen
		for (List<Polyline> linien : baustellenVerlaufMap.values()) {
			for (Polyline linie : linien) {
				linie.setColor(Color.RED);
				linie.setWidth(default_baustellenverlauf_breite);
			}
		}

		if (baustelle != null) {
			final List<Polyline> linien = baustellenVerlaufMap.get(baustelle);
			if (linien != null) {
				for (Polyline linie : linien) {
					linie.setColor(getResources().getColor(R.color.baustellen_selektiert));
					linie.setWidth(default_baustellenverlauf_breite * 2);
				}
			}
		}
	}

	/**
	 * Same pattern for traffic: every route goes back to the default color and width, then the
	 * clicked report's routes get the selection color at double width.
	 */
	private void verkehrVerlaeufeAktualisieren(Verkehr clickedVerkehrsmeldung) {
		// alle Verläufe unselektiert setzen
		for (List<Polyline> linien : verkehrVerlaufMap.values()) {
			for (Polyline linie : linien) {
				linie.setColor(getResources().getColor(R.color.verkehr_default));
				linie.setWidth(default_verkehrverlauf_breite);
			}
		}
		
		if (clickedVerkehrsmeldung != null) {
			final List<Polyline> linien = verkehrVerlaufMap.get(clickedVerkehrsmeldung);
			if (linien != null) {
				for (Polyline linie : linien) {
					linie.setColor(getResources().getColor(R.color.verkehr_selektiert));
					linie.setWidth(default_verkehrverlauf_breite * 2);
				}
			}
		}
	}
	
	/**
	 * Hides every camera line, then shows only the lines of the clicked camera, so at most one
	 * camera's lines are visible at once.
	 */
	private void kameraVerlaeufeAktualisieren(Kamera clickedKamera) {
		// alle Kameralayer nicht sichtbar setzen
		for (List<Polyline> linien : kameraVerlaufMap.values()) {
			for (Polyline linie : linien) {
				linie.setVisible(false);
			}
		}

		if (clickedKamera != null) {
			final List<Polyline> linien = kameraVerlaufMap.get(clickedKamera);
			if (linien != null) {
				for (Polyline linie : linien) {
					linie.setVisible(true);
				}
			}
		}
	}

	/**
	 * Startet die A7 App oder öffnet sie im Store, falls sie nicht installiert ist.
	 */
	private void a7AppStarten() {
		String packageName = getActivity().getString(R.string.de_hamburg_a7nord);
		// getLaunchIntentForPackage returns null when the package is not installed, which selects
		// the store fallback below.
		Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The market URI opens the app's store page; the same package name is used for both
			// paths.
			intent.setData(Uri.parse("market://details?id=" + packageName));
			startActivity(intent);
		}
	}

	/**
	 * Erzeugt den Layer für die A7 App und positioniert diesen im globalen Bild.
	 */
	private void erzeugeA7AppLayer() {
		// Any existing marker and polygon are removed before new ones are added, so a repeated
		// call leaves no duplicates.
		if (map != null) {
			BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_a7appicon);

			if (a7AppMarker != null) {
				a7AppMarker.remove();
			}
			a7AppMarker = map.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(A7_APP_ICON_POSITION).draggable(false)
					.icon(icon));
			a7AppMarker.setTitle("A7 App");
			a7AppMarker.setSnippet(getResources().getString(R.string.a7_app_oeffnen));

			PolygonOptions polygoneOptions = new PolygonOptions();
			polygoneOptions.addAll(A7_APP_VERLAUF);
			polygoneOptions.strokeWidth(6.0f);
			// Fill uses the stroke color at alpha 128 of 255, about half transparent.
			polygoneOptions.fillColor(Color.argb(128, 199, 21, 133));
			polygoneOptions.strokeColor(Color.rgb(199, 21, 133));
			// Hidden at first; a7appVerlaufaktualisieren shows it when the A7 marker is clicked.
			polygoneOptions.visible(false);

			if (a7AppPolygone != null) {
				a7AppPolygone.remove();
			}
			a7AppPolygone = map.addPolygon(polygoneOptions);
		}
	}

	/**
	 * Callback Methode um bei Änderung der Verkehrsmeldungen diese neu über die Karte zu legen.
	 * 
	 * @param verkehr
	 */
	private synchronized void onVerkehrChange(Collection<Verkehr> verkehr) {
		// Removes the previous items before adding the new ones, then rebuilds the routes and
		// forces a recluster so the markers update at once.
		if (map != null) {
			for (Verkehr v : aktuelleVerkehrsmeldungen) {
				clusterManager.removeItem(v);
			}
			// unmodifiableCollection wraps the given collection as a read-only view without
			// copying it.
			aktuelleVerkehrsmeldungen = Collections.unmodifiableCollection(verkehr);
			for (Verkehr v : verkehr) {
				clusterManager.addItem(v);
			}
			erzeugeVerkehrVerlaeufe(verkehr);
			clusterManager.cluster();
		}

	}

	/**
	 * Erzeugt die Symbole für den Verkehr
	 * 
	 * @param verkehr
	 * @param markerOptions
	 */
	private void erzeugeVerkehrSymbole(Verkehr verkehr, MarkerOptions markerOptions) {
		// Called by the renderer before each traffic marker is created, to fill in its options.
		int iconId = R.drawable.ic_verkehr;
		BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(iconId);
		// 0,0 is only a starting position; it is replaced when a route exists, and otherwise the
		// marker stays invisible.
		markerOptions.anchor(0.5f, 0.5f).position(new LatLng(0, 0)).draggable(false).icon(icon);

		final List<Streckenverlauf> verlaufsListe = verkehr.getStreckenverlauf();
		if (verlaufsListe.isEmpty()) {
			markerOptions.visible(false);
		} else {
			final List<LatLng> streckenverlauf = verlaufsListe.get(0).getStreckenverlauf();
			// The marker sits on the middle point of the first route: with 7 points index 3, with
			// 4 points index 2.
			markerOptions.position(streckenverlauf.get(streckenverlauf.size() / 2));
			markerOptions.visible(true);
		}

		markerOptions.title(verkehr.getStrasse().getName() + " " + verkehr.getStrasse().getSegment());

		Date beginn = verkehr.getMeldungszeitpunkt();
		if (beginn != null) {
			// kk counts hours from 1 to 24, so a report at midnight shows 24:00.
			DateFormat dateFormat = new SimpleDateFormat("d. MMM yyyy, kk:mm 'Uhr'", Locale.getDefault());
			markerOptions.snippet(dateFormat.format(beginn));
		}
	}

	/**
	 * Erzeugt die farbigen Verläufe der Verkehrsmeldungen auf der Karte.
	 * 
	 * @param verkehrsmeldungen
	 */
	private void erzeugeVerkehrVerlaeufe(Collection<Verkehr> verkehrsmeldungen) {
		// Old polylines are removed from the map before the map entries are cleared; otherwise
		// they would stay drawn with no reference left to them.
		Polyline p;
		// löscht alle Linien der alten Verkehrsmeldungen
		for (List<Polyline> verlaufListe : verkehrVerlaufMap.values()) {
			for (Polyline p2 : verlaufListe) {
				p2.remove();
			}
		}

		verkehrVerlaufMap.clear();

		// Each Streckenverlauf becomes its own polyline, so a report with three routes gets a list
		// of three, and a report without routes gets no entry at all.
		for (Verkehr v : verkehrsmeldungen) {
			for (Streckenverlauf verlauf : v.getStreckenverlauf()) {
				PolylineOptions polylineOptions = new PolylineOptions();
				polylineOptions.addAll(verlauf.getStreckenverlauf());
				polylineOptions.width(default_verkehrverlauf_breite);
				polylineOptions.color(getResources().getColor(R.color.verkehr_default));
				p = map.addPolyline(polylineOptions);
				// Reports that are equal share one list, and their polylines are collected
				// together.
				if (verkehrVerlaufMap.containsKey(v)) {
					verkehrVerlaufMap.get(v).add(p);
				} else {
					final List<Polyline> linien = new ArrayList<>();
					linien.add(p);
					verkehrVerlaufMap.put(v, linien);
				}
			}
		}
	}

	/**
	 * Callback Methode um bei Änderung der Baustellendaten diese neu über die Karte zu legen.
	 * 
	 * @param baustellen
	 */
	private synchronized void onBaustellenChange(Collection<Baustelle> baustellen) {
		// Same order as onVerkehrChange: old items out, new items in, routes rebuilt, then
		// recluster.
		if (map != null) {
			for (Baustelle b : aktuelleBaustellen) {
				clusterManager.removeItem(b);
			}

			aktuelleBaustellen = Collections.unmodifiableCollection(baustellen);

			for (Baustelle b : aktuelleBaustellen) {
				clusterManager.addItem(b);
			}
			erzeugeBaustellenVerlaeufe(aktuelleBaustellen);
			clusterManager.cluster();
		}
	}

	/**
	 * Erzeugt die Symbole der Baustellen auf der Karte.
	 * 
	 * @param baustelle
	 * @param markerOptions
	 */
	private void erzeugeBaustellenSymbole(Baustelle baustelle, MarkerOptions markerOptions) {
		// BaustellenUtil picks the icon resource from the site's data.
		int iconId = BaustellenUtil.bestimmeBaustellenSymbolResource(baustelle);

		BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(iconId);
		// Starting position 0,0 is replaced by the middle point of the first route when there is
		// one.
		markerOptions.anchor(0.5f, 0.5f).position(new LatLng(0, 0)).draggable(false).icon(icon);

		final List<Streckenverlauf> verlaufsListe = baustelle.getStreckenverlauf();
		if (!verlaufsListe.isEmpty()) {
			final List<LatLng> streckenverlauf = verlaufsListe.get(0).getStreckenverlauf();
			// Middle point of the first route, so 5 points give index 2.
			markerOptions.position(streckenverlauf.get(streckenverlauf.size() / 2));
			markerOptions.visible(true);
		} else {
			markerOptions.visible(false);
		}

		String richtung = baustelle.getRichtung();
		Date beginn = baustelle.getBeginn();
		Date ende = baustelle.getEnde();

		// With "beide" the title reads street plus "beide Richtungen"; any other direction gives
		// street plus "Richtung" and the direction; null leaves only the street.
		StringBuilder titel = new StringBuilder(baustelle.getStrasse() + " ");
		if ("beide".equals(richtung)) {
			titel.append(richtung).append(" Richtungen");
		} else if (richtung != null) {
			titel.append("Richtung ").append(richtung).append(" ");
		}
		markerOptions.title(titel.toString());

		// The snippet is set only when both dates are present; otherwise the marker has no
		// snippet.
		if (beginn != null && ende != null) {
			// Medium-length date style of the default locale, without time.
			DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
			markerOptions.snippet(dateFormat.format(beginn) + " bis " + dateFormat.format(ende));
		}
	}

	/**
	 * Erzeugt die farbigen Verläufe der Baustellen auf der Karte.
	 * 
	 * @param baustellen
	 */
	private void erzeugeBaustellenVerlaeufe(Collection<Baustelle> baustellen) {
		Polyline p;
		// löscht alle Linien der alten Baustellen
		for (List<Polyline> verlaufListe : baustellenVerlaufMap.values()) {
			for (Polyline p2 : verlaufListe) {
				p2.remove();
			}
		}
		baustellenVerlaufMap.clear();

		for (Baustelle baustelle : baustellen) {
			for (Streckenverlauf verlauf : baustelle.getStreckenverlauf()) {
				
				final PolylineOptions polylineOptions = new PolylineOptions();
				polylineOptions.addAll(verlauf.getStreckenverlauf());
				polylineOptions.width(default_baustellenverlauf_breite);
				// Red matches the reset color used in baustellenVerlaeufeAktualisieren.
				polylineOptions.color(Color.RED);
				p = map.addPolyline(polylineOptions);
				
				if (baustellenVerlaufMap.containsKey(baustelle)) {
					baustellenVerlaufMap.get(baustelle).add(p);
				} else {
					final List<Polyline> linien = new ArrayList<>();
					linien.add(p);
					baustellenVerlaufMap.put(baustelle, linien);
				}
			}
		}
	}

	/**
	 * Callback Methode um bei Änderung der Kameradaten diese neu über die Karte zu legen.
	 * 
	 * @param kameras
	 */
	private synchronized void onKameraChange(Collection<Kamera> kameras) {
		// Same order as the other change methods, so cluster items and camera lines always come
		// from the same list.
		if (map != null) {
			for (Kamera kamera : aktuelleKameras) {
				clusterManager.removeItem(kamera);
			}

			aktuelleKameras = Collections.unmodifiableCollection(kameras);

			for (Kamera kamera : aktuelleKameras) {
				clusterManager.addItem(kamera);
			}
			erzeugeKameraVerlaeufe(aktuelleKameras);
			clusterManager.cluster();
		}
	}

	/**
	 * Erzeugt die farbigen Verläufe der Kameras auf der Karte.
	 * 
	 * @param kameras
	 * */
	private void erzeugeKameraVerlaeufe(Collection<Kamera> kameras) {
		Polyline p;

		// löscht alle Linien der alten Kameras
		for (List<Polyline> verlaufListe : kameraVerlaufMap.values()) {
			for (Polyline p2 : verlaufListe) {
				p2.remove();
			}
		}
		kameraVerlaufMap.clear();

		// One hidden polyline through all of a camera's locations, so each list normally holds
		// exactly one line.
		for (Kamera kamera : kameras) {

			final PolylineOptions polylineOptions = new PolylineOptions();
			polylineOptions.addAll(kamera.getLocations());
			polylineOptions.width(10.0f);
			polylineOptions.color(Color.rgb(32, 74, 135));
			polylineOptions.visible(false);
			p = map.addPolyline(polylineOptions);

			if (kameraVerlaufMap.containsKey(kamera)) {
				kameraVerlaufMap.get(kamera).add(p);
			} else {
				final List<Polyline> linien = new ArrayList<>();
				linien.add(p);
				kameraVerlaufMap.put(kamera, linien);
			}
		}
	}

	/**
	 * Erzeugt die Symbole der Kameras auf der Karte.
	 * 
	 * @param kamera
	 * @param markerOptions
	 */
	private void erzeugeKameraSymbole(Kamera kamera, MarkerOptions markerOptions) {
		// Starts with the offline webcam icon; the icon is chosen again below by state and type.
		markerOptions.anchor(0.5f, 0.5f).position(new LatLng(0, 0)).draggable(false)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_webcam_offline));

		final List<LatLng> locations = kamera.getLocations();
		// Visibility follows the locations list, but the position comes from getPosition.
		if (locations.isEmpty()) {
			markerOptions.visible(false);
		} else {
			markerOptions.position(kamera.getPosition());
			markerOptions.visible(true);
		}

		markerOptions.title(kamera.getName());
		markerOptions.snippet(kamera.getDescription());

		// BITCTRL cameras get the video icons and all other types the webcam icons, each online
		// when active and offline otherwise.
		if (kamera.isActive()) {
			if (KameraType.BITCTRL.equals(kamera.getType())) {
				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_video_online));
			} else {
				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_webcam_online));
			}
		} else {
			if (KameraType.BITCTRL.equals(kamera.getType())) {
				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_video_offline));
			} else {
				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_webcam_offline));
			}
		}
	}

	/**
	 * Positioniert die Karte neu auf ganz Schleswig-Holstein.
	 */
	public void moveKameraToSH() {
		if (map != null) {
			// Jumps without animation and with padding 0; before the map is ready the call does
			// nothing.
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(SCHLESWIG_HOLSTEIN, 0));
		}
	}

	/**
	 * Zeigt die Details der übergebenen Kamera in einer neuen Activity an.
	 * 
	 * @param kamera
	 */
	private void showKameraDetail(Kamera kamera) {
		// Only active cameras of type DALRENEX open a detail view. For all other cameras the
		// click does nothing.
		if (kamera.isActive() && KameraType.DALRENEX.equals(kamera.getType())) {
			// Passing the camera as an extra requires Kamera to be Serializable or Parcelable.
			final Intent detailIntent = new Intent(getActivity(), ImageDetailActivity.class);
			detailIntent.putExtra(ImageDetailFragment.ARG_CAMERA, kamera);
			startActivity(detailIntent);
		}
	}

	/**
	 * Zeigt die Details der übergebenen Baustelle in einer neuen Activity an.
	 * 
	 * @param baustelle
	 */
	private void showBaustellenDetail(Baustelle baustelle) {
		// The site travels as an extra to the detail activity; the same applies to traffic reports
		// below.
		final Intent detailIntent = new Intent(getActivity(), BaustellenInfoActivity.class);
		detailIntent.putExtra(BaustellenInfoFragment.ARG_BAUSTELLE, baustelle);
		startActivity(detailIntent);
	}

	/**
	 * Zeigt die Details der übergebenen Verkehrsmeldung in einer neuen Activity an.
	 * 
	 * @param verkehr
	 */
	private void showVerkehrDetail(Verkehr verkehr) {
		final Intent detailIntent = new Intent(getActivity(), VerkehrInfoActivity.class);
		detailIntent.putExtra(VerkehrInfoFragment.ARG_VERKEHR, verkehr);
		startActivity(detailIntent);
	}

	/**
	 * BroadcastReceiver um Änderungen an den Kamera-, Baustellen- und Verkehrsdaten zu empfangen
	 */
	private final class ServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each branch reads the list from the extras under its service's key and passes it to
			// the matching change method; LocalBroadcastManager delivers on the main thread.
			if (KameraService.KAMERA_BROADCAST_ACTION.endsWith(intent.getAction())) {
				@SuppressWarnings("unchecked")
				final ArrayList<Kamera> kameras = (ArrayList<Kamera>) intent.getExtras().get(
						KameraService.KAMERA_STATUS);
				Log.d("KameraService", "neue Kameradaten in der Karte empfangen");
				onKameraChange(kameras);
			} else if (BaustellenService.BAUSTELLEN_BROADCAST_ACTION.equals(intent.getAction())) {
				@SuppressWarnings("unchecked")
				final ArrayList<Baustelle> baustellen = (ArrayList<Baustelle>) intent.getExtras().get(
						BaustellenService.BAUSTELLEN_STATUS);
				Log.d("BaustellenService", "neue Baustellendaten in der Karte empfangen");
				onBaustellenChange(baustellen);
			} else if (VerkehrService.VERKEHR_BROADCAST_ACTION.equals(intent.getAction())) {
				@SuppressWarnings("unchecked")
				final ArrayList<Verkehr> verkehr = (ArrayList<Verkehr>) intent.getExtras().get(
						VerkehrService.VERKEHR_STATUS);
				Log.d("VerkehrServiceMap", "neue Verkehrsmeldungen in der Karte empfangen");
				onVerkehrChange(verkehr);
			}
		}
	}

	/**
	 * Fills each single item's marker options from its type and decides when items are grouped.
	 */
	private class BaustellenDefaultClusterRenderer extends DefaultClusterRenderer<ClusterItem> {

		public BaustellenDefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<ClusterItem> clusterManager) {
			super(context, map, clusterManager);
		}

		@Override
		protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions markerOptions) {
			// The base class fills its options first, then the type-specific method overwrites
			// icon, position, visibility, title and snippet.
			super.onBeforeClusterItemRendered(item, markerOptions);

			if (item instanceof Baustelle) {
				erzeugeBaustellenSymbole((Baustelle) item, markerOptions);
			} else if (item instanceof Verkehr) {
				erzeugeVerkehrSymbole((Verkehr) item, markerOptions);
			} else if (item instanceof Kamera) {
				erzeugeKameraSymbole((Kamera) item, markerOptions);
			}
		}

		@Override
		protected boolean shouldRenderAsCluster(Cluster cluster) {
			// Any group of two or more items becomes a cluster marker, so even two items near each
			// other are grouped.
			return cluster.getSize() > 1;
		}
	}
}
