/*
 * Adapts one flat list that mixes KameraSection headers and Kamera entries for a ListView. Each
 * position reports one of two view types, so the list recycles header rows and camera rows
 * separately, and getView sends each position to the matching builder. Camera rows cache their
 * child views in a ViewHolder stored as the row's tag, while header rows look up their title view
 * each time. A camera's icon shows its type and whether it is active.
 */
package de.dalrenex.kameras;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.dalrenex.R;
import de.dalrenex.kameras.data.Kamera;
import de.dalrenex.kameras.data.KameraSection;

/**
 * Adapter für Arraylist von Kamera-Sections und -Kameras
 *
 */
class KameraArrayAdapter extends ArrayAdapter<Object> {

    private static final int SECTION = 0;
    private static final int CAMERA = 1;
    private final LayoutInflater mInflater;

    public KameraArrayAdapter(Activity activity) {
        super(activity, R.layout.layout_video_list_item, R.id.text);
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns (SECTION and CAMERA),
        // because ListView sizes its recycling pools by this count.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any item that is not a KameraSection is treated as a camera, and getCameraView casts it
        // to Kamera.
        Object item = getItem(position);
        if (item instanceof KameraSection) {
            return SECTION;
        } else {
            return CAMERA;
        }
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View result = null;
        switch (getItemViewType(position)) {
            case SECTION:
                result = getSectionView(position, convertView, parent);
                break;
            case CAMERA:
                result = getCameraView(position, convertView, parent);
                break;
        }
        return result;
    }

    private View getSectionView(int position, View convertView, ViewGroup parent) {
        // Because the view types are kept apart, a non-null convertView here was inflated from
        // list_header and can be reused as it is.
        View result = convertView;

        if (result == null) {
            result = mInflater.inflate(R.layout.list_header, parent, false);
        }

        KameraSection section = (KameraSection) getItem(position);
        TextView textview = result.findViewById(R.id.list_header_title);
        textview.setText(section.getName());
        return result;
    }

    private View getCameraView(int position, View convertView, ViewGroup parent) {
        View result = convertView;

        if (result == null) {
            result = mInflater.inflate(R.layout.layout_video_list_item, parent, false);

            // The holder is created only when a row is inflated. Recycled rows already carry it as
            // their tag, and the cast below relies on that.
            KameraArrayAdapter.ViewHolder holder = new ViewHolder();
            holder.description = result.findViewById(R.id.description);
            holder.text = result.findViewById(R.id.text);
            holder.icon = result.findViewById(R.id.icon);
            result.setTag(holder);
        }

        KameraArrayAdapter.ViewHolder holder = (KameraArrayAdapter.ViewHolder) result.getTag();
        Kamera kamera = (Kamera) getItem(position);
        holder.text.setText(kamera.getName());
        holder.description.setText(kamera.getDescription());
        // Every branch sets an icon, because a recycled row would otherwise keep the previous
        // camera's icon. For example, an inactive DALRENEX camera gets ic_webcam_offline. Types
        // other than BITCTRL and DALRENEX get the launcher icon whether active or not.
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

        return result;
    }

    /**
     * Keeps references to a camera row's views, so they are looked up once per inflated row
     * instead of on every bind.
     */
    private static class ViewHolder {
        public TextView description;
        public TextView text;
        public ImageView icon;
    }
}
