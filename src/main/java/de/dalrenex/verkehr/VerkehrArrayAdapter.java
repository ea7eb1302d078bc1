/*
 * Binds traffic reports to list rows, storing each row's child views in a holder set as the row's
 * tag so the view lookups run once per inflated row. Each row shows the distance to the current
 * location in kilometres, the street name with its segment, and the report date.
 */
package de.dalrenex.verkehr;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.dalrenex.R;
import de.dalrenex.verkehr.data.Verkehr;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Adapter fuer die Liste der Verkehrsmeldungen.
 */
class VerkehrArrayAdapter extends ArrayAdapter<Verkehr> {
	private static final int VERKEHR = 0;

	public VerkehrArrayAdapter(final Activity activity) {
		// Passing verkehr_title as the text view id lets super.getView inflate the row layout and
		// fill that view with the item's toString(); getView later overwrites that text with
		// street and segment.
		super(activity, R.layout.layout_verkehr_list_item,R.id.verkehr_title);
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	@Override
	public int getItemViewType(final int position) {
		return VERKEHR;
	}

	@Override
	@NonNull
	public View getView(final int position, final View convertView, @NonNull final ViewGroup parent) {
		View result = convertView;
		if (result == null) {
			result = super.getView(position, null, parent);
			final ViewHolder viewHolder = new ViewHolder();
			
			viewHolder.zeitraum = result.findViewById(R.id.verkehr_zeitraum);
			viewHolder.title = result.findViewById(R.id.verkehr_title);
			viewHolder.icon = result.findViewById(R.id.icon);
			viewHolder.entfernung = result.findViewById(R.id.verkehr_entfernung);
			// Recycled rows arrive with this tag already set, so the cast below relies on every
			// row having been created through this branch.
			result.setTag(viewHolder);			
		}
		final ViewHolder holder = (ViewHolder) result.getTag();

		final Verkehr verkehrMsg = getItem(position);
		
		final Float entfernungZumStandort = verkehrMsg.getEntfernungZumStandort();
		if (entfernungZumStandort != null) {
			// The distance is divided by 1000 and labelled km, so it is read as metres: 2500f
			// becomes "2.50 km", or "2,50 km" under a locale that uses a decimal comma.
			holder.entfernung.setText(String.format("%.2f", (entfernungZumStandort / 1000)) + " km");
		}
		else {
			holder.entfernung.setText(" - ");
		}
		
		holder.title.setText(verkehrMsg.getStrasse().getName() + " "
				+ verkehrMsg.getStrasse().getSegment());
		
		// A date is shown only when both the report time and the expiry time are set, but only the
		// report date is displayed.
		if (verkehrMsg.getMeldungszeitpunkt() != null && verkehrMsg.getAuslaufzeitpunkt() != null) {
			final DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
			holder.zeitraum.setText(dateFormat.format(verkehrMsg.getMeldungszeitpunkt()));			
		}
		else {
			holder.zeitraum.setText("");
		}
		
		return result;
	}

	private static class ViewHolder {
		public ImageView icon;
		public TextView title;
		public TextView zeitraum;
		public TextView entfernung;
	}
}
