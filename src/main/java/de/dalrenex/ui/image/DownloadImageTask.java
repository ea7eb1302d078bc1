/*
 * Downloads one image in the background and hands it to the fragment that started the task. Before
 * the download begins, a progress step on the UI thread shows the dialog if the fragment has no
 * image yet. A decoded image replaces the fragment's image and closes the dialog.
 */
package de.dalrenex.ui.image;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private final ImageDetailFragment fragment;
    private final ProgressDialog progressDialog;

    DownloadImageTask(ImageDetailFragment fragment, ProgressDialog progressDialog) {
        this.fragment = fragment;
        this.progressDialog = progressDialog;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first URL is used.
        final String urlDisplay = urls[0];
        Bitmap bitmap = null;
        // Triggers onProgressUpdate on the UI thread, where the dialog may be shown.
        publishProgress();
        try {
            final URL url = new URL(urlDisplay);
            try (final InputStream in = url.openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
                Log.i("Webcam", "Webcam Bild heruntergeladen von " + urlDisplay + " (" + bitmap.getByteCount() + " bytes)");
            }
        } catch (Exception e) {
            Log.e("Webcam", e.getMessage(), e);
        }
        return bitmap;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        if (!this.fragment.isImageShown()) {
            progressDialog.show();
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (result != null) {
            this.fragment.setImage(result);
            progressDialog.dismiss();
        }
    }
}
