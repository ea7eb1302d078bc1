/*
 * Renders each construction site (Baustelle) as a list row with a symbol, a street-and-direction
 * label, the distance from the current location and the date range. A row is inflated once through
 * ArrayAdapter's own getView, and its child views are cached in a ViewHolder stored in the row
 * tag. Every later call on a recycled row only rewrites those four views, so each field must be
 * set on every path or the row keeps the previous site's value.
 */
package de.dalrenex.baustellen;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.dalrenex.R;
import de.dalrenex.baustellen.data.Baustelle;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

class BaustellenArrayAdapter extends ArrayAdapter<Baustelle>
{
    private static final int BAUSTELLE = 0;

    /**
     * Holds the row's four child views so that a recycled row needs no findViewById lookups.
     */
    private static class ViewHolder
    {
        public ImageView icon;
        public TextView text;
        public TextView entfernung;
        public TextView zeitraum;
    }

    public BaustellenArrayAdapter(Activity activity)
    {
        super(activity, R.layout.layout_baustelle_list_item, R.id.baustelle_name);
    }

    public int getViewTypeCount()
    {
        // One layout for all rows, so getItemViewType must return a value in 0..0, which BAUSTELLE
        // does.
        return 1;
    }

    public int getItemViewType(int position)
    {
        return BAUSTELLE;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        View rowView = convertView;
        ViewHolder holder;
        if (rowView == null)
        {
            // Passing null makes ArrayAdapter inflate layout_baustelle_list_item and fill
            // baustelle_name with the item's toString.
            rowView = super.getView(position, null, parent);

            holder = new ViewHolder();
            holder.zeitraum = rowView.findViewById(R.id.baustelle_zeitraum);
            holder.text = rowView.findViewById(R.id.baustelle_name);
            holder.icon = rowView.findViewById(R.id.icon);
            holder.entfernung = rowView.findViewById(R.id.baustelle_entfernung);
            rowView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) rowView.getTag();
        }

        Baustelle baustelle = this.getItem(position);

        // A null item leaves the row exactly as it was, including any content from a recycled
        // site.
        if (baustelle == null)
            return rowView;

        Float entfernungZumStandort = baustelle.getEntfernungZumStandort();
        if (entfernungZumStandort != null)
        {
            // The distance is divided by 1000 and shown with two decimals, so 1534.0 gives "1.53
            // km"; the decimal separator follows the default locale.
            holder.entfernung.setText(String.format("%.2f", entfernungZumStandort / 1000) + " km");
        }
        else
        {
            holder.entfernung.setText(" - ");
        }

        //Baustellenname, Richtung
        String richtung = baustelle.getRichtung();
        // "beide" yields "<street> beide Richtungen"; any other non-null direction yields
        // "<street> Richtung <direction> " with a trailing space.
        if ("beide".equals(richtung))
        {
            holder.text.setText(baustelle.getStrasse() + " " + richtung + " Richtungen");
        }
        else if (richtung != null)
        {
            holder.text.setText(baustelle.getStrasse() + " Richtung " + richtung + " ");
        }
        else
        {
            // What super.getView puts into a fresh row.
            holder.text.setText(baustelle.toString());
        }

        //Baustellensymbol
        holder.icon.setImageResource(BaustellenUtil.bestimmeBaustellenSymbolResource(baustelle));

        //Zeitraum
        if (baustelle.getBeginn() != null && baustelle.getEnde() != null)
        {
            DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
            holder.zeitraum.setText(dateFormat.format(baustelle.getBeginn()) + " - " + dateFormat.format(baustelle.getEnde()));
        }
        else
        {
            // Cleared so that a recycled row does not keep the period of a previous site.
            holder.zeitraum.setText("");
        }

        return rowView;
    }
}
