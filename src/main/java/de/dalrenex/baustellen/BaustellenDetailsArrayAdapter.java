/*
 * Shows the diary entries (BaustellenTagebuchEintrag) of a construction site as rows with title,
 * text, a German long date and a strip of images, and downloads those images in the background.
 * Each entry's row is built once and kept in viewMap. Building it starts a DownloadBilderTask that
 * first loads every thumbnail and then every full image into the same ImageViews, so each picture
 * is later replaced by its larger version. The tasks are recorded in downloadBilder so that
 * cancelDownload can stop them, and sort drops the cached rows.
 */
package de.dalrenex.baustellen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dalrenex.R;
import de.dalrenex.baustellen.data.BaustellenTagebuchBild;
import de.dalrenex.baustellen.data.BaustellenTagebuchEintrag;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

class BaustellenDetailsArrayAdapter extends ArrayAdapter<BaustellenTagebuchEintrag>
{
    private static final int BAUSTELLEN_TAGEBUCH_EINTRAG = 0;
    /**
     * Holds every task started by getView, in start order; only cancelDownload empties it, so
     * finished tasks stay here until then.
     */
    private final Queue<DownloadBilderTask> downloadBilder = new ConcurrentLinkedQueue<>();
    /**
     * Built rows are keyed by entry through its equals and hashCode. convertView is ignored, so a
     * row and its loaded bitmaps are reused whenever the same entry comes back into view.
     */
    private final Map<BaustellenTagebuchEintrag, View> viewMap = new HashMap<>();

    private final LayoutInflater mInflater;

    public BaustellenDetailsArrayAdapter(Context context)
    {
        super(context, R.layout.layout_baustellendetail_list_item, R.id.baustellentagebucheintrag_titel);

        mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getViewTypeCount()
    {
        return 1;
    }

    public int getItemViewType(int position)
    {
        return BAUSTELLEN_TAGEBUCH_EINTRAG;
    }

    @Override
    public void sort(@NonNull Comparator<? super BaustellenTagebuchEintrag> comparator)
    {
        super.sort(comparator);
        // Clearing the cache means every row is rebuilt, and its images downloaded again, on the
        // next getView; tasks already running still hold weak references to the old image views.
        viewMap.clear();
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        BaustellenTagebuchEintrag eintrag = this.getItem(position);
        // A cached row is returned as is; only a miss inflates a new row and starts a download.
        View rowView = this.viewMap.get(eintrag);
        if (rowView == null)
        {
            rowView = mInflater.inflate(R.layout.layout_baustellendetail_list_item, parent, false);

            // Titel
            TextView titel = rowView.findViewById(R.id.baustellentagebucheintrag_titel);
            titel.setText(eintrag.getTitel());

            // Text
            TextView text = rowView.findViewById(R.id.baustellentagebucheintrag_text);
            text.setText(eintrag.getText());

            //Datum
            TextView datum = rowView.findViewById(R.id.baustellentagebucheintrag_datum);
            Date erstellungszeitpunkt = eintrag.getErstellungszeitpunkt();
            // A missing creation time shows the unbekannt string instead.
            if (erstellungszeitpunkt != null)
                datum.setText(SimpleDateFormat
                        .getDateTimeInstance(SimpleDateFormat.LONG, SimpleDateFormat.LONG, Locale.GERMANY)
                        .format(erstellungszeitpunkt));
            else
                datum.setText(R.string.unbekannt);

            LinearLayout imageContainer = rowView.findViewById(R.id.baustellentagebucheintrag_image_container);
            imageContainer.removeAllViews();
            Collection<BaustellenTagebuchBildImageViewWrapper> bilderCollection = new ArrayList<>();
            for (BaustellenTagebuchBild bild : eintrag.getBilderListe())
            {
                // Images without a thumbnail are left out completely, with no view and no
                // download, which the task relies on when it reads getThumbnail.
                if (bild.getThumbnail() != null)
                {
                    View imageView = mInflater.inflate(R.layout.baustellentagebucheintrag_image, parent, false);
                    ImageView image = imageView.findViewById(R.id.baustellentagebuchbild);
                    bilderCollection.add(new BaustellenTagebuchBildImageViewWrapper(bild, image));

                    TextView description = imageView.findViewById(R.id.baustellentagebuchbildbeschreibung);
                    if (bild.getDescription() != null && !bild.getDescription().isEmpty())
                    {
                        description.setText(bild.getDescription());
                    }
                    else
                    {
                        // INVISIBLE rather than GONE keeps the caption's space, so cells with and
                        // without text stay the same height.
                        description.setVisibility(View.INVISIBLE);
                    }

                    imageContainer.addView(imageView);
                }
            }

            // Cached before the download starts, so a second getView for this entry does not start
            // a second task.
            viewMap.put(eintrag, rowView);
            DownloadBilderTask task = new DownloadBilderTask();
            // An entry with no thumbnails still starts a task, which then does nothing.
            task.execute(bilderCollection.toArray(new BaustellenTagebuchBildImageViewWrapper[bilderCollection.size()]));
            this.downloadBilder.add(task);
        }

        return rowView;
    }

    public void cancelDownload()
    {
        for (DownloadBilderTask task : this.downloadBilder)
        {
            // cancel(true) also interrupts the running background thread; the task itself checks
            // isCancelled only before each image.
            task.cancel(true);
        }
        this.downloadBilder.clear();
    }

    private static class BitmapImageViewWrapper
    {
        final Bitmap bitmap;
        /**
         * Weak so that a pending download does not keep a discarded row's ImageView alive; a
         * collected view is skipped in onProgressUpdate.
         */
        final WeakReference<ImageView> imageView;

        BitmapImageViewWrapper(Bitmap bitmap, ImageView imageView)
        {
            this.bitmap = bitmap;
            this.imageView = new WeakReference<>(imageView);
        }
    }

    private static class BaustellenTagebuchBildImageViewWrapper
    {
        final BaustellenTagebuchBild bild;
        final WeakReference<ImageView> imageView;

        BaustellenTagebuchBildImageViewWrapper(BaustellenTagebuchBild bild, ImageView imageView)
        {
            this.bild = bild;
            this.imageView = new WeakReference<>(imageView);
        }
    }

    /**
     * Both loops walk the same wrappers: thumbnails first, so every image shows something quickly,
     * then the full images, each published to the same ImageView. publishProgress hands each
     * bitmap to onProgressUpdate on the main thread.
     */
    public static class DownloadBilderTask extends AsyncTask<BaustellenTagebuchBildImageViewWrapper, BitmapImageViewWrapper, Void>
    {
        @Override
        protected Void doInBackground(BaustellenTagebuchBildImageViewWrapper... params)
        {
            // Alle Thumbnails downloaden
            for (BaustellenTagebuchBildImageViewWrapper entry : params)
            {
                if (!isCancelled())
                {
                    BaustellenTagebuchBild eintrag = entry.bild;
                    // May already be null if the view was collected; the download still runs, and
                    // onProgressUpdate then discards the result.
                    ImageView view = entry.imageView.get();
                    String url = eintrag.getThumbnail().toString();
                    InputStream in;
                    try
                    {
                        in = new URL(url).openStream();
                        // decodeStream returns null when the data is not a decodable image, and
                        // that case is logged as an aborted download.
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        in.close();

                        if (bitmap != null)
                        {
                            Log.i("Webcam", "Webcam Thumbnail heruntergeladen von "
                                    + url + " (" + bitmap.getByteCount() + " bytes)");
                            publishProgress(new BitmapImageViewWrapper(bitmap, view));
                        }
                        else
                        {
                            Log.i("Webcam", "Webcam Thumbnail Download wurde abgebrochen.");
                        }
                    }
                    catch (Exception e)
                    {
                        // A failure affects only this image; the loop goes on with the next one.
                        Log.e("Webcam", e.getMessage(), e);
                    }
                }
            }

            // Alle Bilder downloaden
            for (BaustellenTagebuchBildImageViewWrapper entry : params)
            {
                if (!isCancelled())
                {
                    BaustellenTagebuchBild eintrag = entry.bild;
                    ImageView view = entry.imageView.get();
                    InputStream in;
                    try
                    {
                        // Read inside the try, so a missing image address fails with an exception
                        // that is logged like a failed download.
                        String url = eintrag.getImage().toString();
                        in = new URL(url).openStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        in.close();

                        if (bitmap != null)
                        {
                            Log.i("Webcam", "Webcam Bild heruntergeladen von "
                                    + url + " (" + bitmap.getByteCount() + " bytes)");
                            publishProgress(new BitmapImageViewWrapper(bitmap, view));
                        }
                        else
                        {
                            Log.i("Webcam", "Webcam Bild Download wurde abgebrochen.");
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("Webcam", e.getMessage(), e);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(BitmapImageViewWrapper... values)
        {
            super.onProgressUpdate(values);
            for (BitmapImageViewWrapper b : values)
            {
                Bitmap bitmap = b.bitmap;
                ImageView imageView = b.imageView.get();
                // Drops results whose view was collected or whose bitmap is missing.
                if (bitmap != null && imageView != null)
                {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
