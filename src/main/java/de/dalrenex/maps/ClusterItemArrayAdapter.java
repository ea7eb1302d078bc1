/*
 * Fills one list row per map cluster item, choosing the rendering by runtime type. Construction
 * sites, traffic reports and cameras each get their own icon, title and description text. getView
 * inflates a row through ArrayAdapter only when no recycled view is supplied, and caches the three
 * child views in a ViewHolder tag. Each of the three handlers sets all three views, so a recycled
 * row keeps no content from its previous item. An item of any other type leaves the recycled
 * content unchanged.
 */
package de.dalrenex.maps;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.maps.android.clustering.ClusterItem;

import de.dalrenex.R;
import de.dalrenex.baustellen.BaustellenUtil;
import de.dalrenex.baustellen.data.Baustelle;
import de.dalrenex.kameras.data.Kamera;
import de.dalrenex.verkehr.data.Verkehr;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

class ClusterItemArrayAdapter extends ArrayAdapter<ClusterItem> {

	public ClusterItemArrayAdapter(final FragmentActivity context) {
		// The layout and text view id let ArrayAdapter inflate the row; its default binding of the
		// item's toString into the name view is overwritten by the handlers below.
		super(context, R.layout.layout_cluster_list_item, R.id.cluster_item_name);
	}

	@NonNull
	@Override
	public View getView(final int position, final View convertView, @NonNull final ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// Passing null forces ArrayAdapter to inflate a fresh row, so the holder is created
			// once per inflated view.
			v = super.getView(position, null, parent);

			ViewHolder holder = new ViewHolder();
			holder.text = v.findViewById(R.id.cluster_item_name);
			holder.icon = v.findViewById(R.id.cluster_icon);
			holder.description = v.findViewById(R.id.cluster_item_description);
			v.setTag(holder);
		}
		// Every view this adapter creates carries the holder tag, so convertView must come from
		// this adapter.
		ViewHolder holder = (ViewHolder) v.getTag();
		ClusterItem item = getItem(position);

		if (item instanceof Baustelle) {
			Baustelle baustelle = (Baustelle) item;
			erzeugeBaustellenEintrag(holder, baustelle);
		} else if (item instanceof Verkehr) {
			Verkehr verkehrsmeldung = (Verkehr) item;
			erzeugeVerkehrsmeldungsEintrag(holder, verkehrsmeldung);
		} else if (item instanceof Kamera) {
			erzeugeKameraEintrag(holder, (Kamera) item);
		}

		return v;
	}

	private void erzeugeKameraEintrag(final ViewHolder holder, final Kamera kamera) {
		holder.text.setText(kamera.getName());
		holder.description.setText(kamera.getDescription());
		// The icon depends on both activity state and type: BITCTRL shows the video icon and
		// DALRENEX the webcam icon, each in an online or offline form. A null type throws
		// NullPointerException at the switch.
		if (kamera.isActive()) {
			switch (kamera.getType()) {
				case BITCTRL:
					holder.icon.setImageResource(R.drawable.ic_video_online);
					break;
				case DALRENEX:
					holder.icon.setImageResource(R.drawable.ic_webcam_online);
					break;
				default:
					holder.icon.setImageResource(R.mipmap.ic_launcher);
					break;
			}
		} else {
			switch (kamera.getType()) {
				case BITCTRL:
					holder.icon.setImageResource(R.drawable.ic_video_offline);
					break;
				case DALRENEX:
					holder.icon.setImageResource(R.drawable.ic_webcam_offline);
					break;
				default:
					holder.icon.setImageResource(R.mipmap.ic_launcher);
					break;
			}
		}
	}

	private void erzeugeVerkehrsmeldungsEintrag(final ViewHolder holder, final Verkehr verkehrsmeldung) {
		// The title is the road name followed by its segment, so getStrasse must return a road
		// here.
		holder.text.setText(verkehrsmeldung.getStrasse().getName() + " " + verkehrsmeldung.getStrasse().getSegment());
		holder.icon.setImageResource(R.drawable.ic_verkehr);
		// Only the report time is shown, yet both it and the expiry time must be present.
		// Otherwise the description is cleared so that a recycled row shows no stale date.
		if (verkehrsmeldung.getMeldungszeitpunkt() != null && verkehrsmeldung.getAuslaufzeitpunkt() != null) {
			// MEDIUM date style follows the device's default locale, so the text varies by locale.
			DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
			holder.description.setText(dateFormat.format(verkehrsmeldung.getMeldungszeitpunkt()));
		} else {
			holder.description.setText("");
		}
	}

	private void erzeugeBaustellenEintrag(final ViewHolder holder, final Baustelle baustelle) {
		holder.icon.setImageResource(BaustellenUtil.bestimmeBaustellenSymbolResource(baustelle));
		String richtung = baustelle.getRichtung();
		// Direction "beide" yields, for example, "A7 beide Richtungen". Any other non-null value
		// yields "A7 Richtung X " with a trailing space. A null direction falls back to the site's
		// toString.
		if ("beide".equals(richtung)) {
			holder.text.setText(baustelle.getStrasse() + " " + richtung + " Richtungen");
		} else if (richtung != null) {
			holder.text.setText(baustelle.getStrasse() + " Richtung " + richtung + " ");
		} else {
			holder.text.setText(baustelle.toString());
		}
		// The date range appears only when both start and end exist; otherwise the description is
		// cleared for reuse.
		if (baustelle.getBeginn() != null && baustelle.getEnde() != null) {
			DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
			holder.description.setText(dateFormat.format(baustelle.getBeginn()) + " - "
					+ dateFormat.format(baustelle.getEnde()));
		} else {
			holder.description.setText("");
		}
	}

	/**
	 * Caches the row's child views so findViewById runs only once per inflated row.
	 */
	private static class ViewHolder {
		public TextView text;
		public ImageView icon;
		public TextView description;
	}
}
