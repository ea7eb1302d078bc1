/*
 * Shows one camera's section, name, description and image, and reloads the image at a fixed
 * interval while the fragment is resumed. onResume fills the text views and calls loadWebcam,
 * which builds a new timer and a one-thread executor. The timer then starts a DownloadImageTask on
 * that executor at once and again every interval. onPause and onDestroyView cancel the timer and
 * shut the executor down, so each resume starts a fresh cycle. The progress dialog field is shared
 * with the tasks, which show it while no image is shown.
 */
package de.dalrenex.ui.image;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.dalrenex.R;
import de.dalrenex.kameras.data.Kamera;
import de.dalrenex.kameras.data.Webcam;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageDetailFragment extends Fragment {
    /**
     * Argument key under which the caller puts the Kamera to show.
     */
    public static final String ARG_CAMERA = "camera";
    private Kamera mItem;
    private ThreadPoolExecutor executor;
    private TimerTask playerTimerTask;
    private Timer playerTimer;
    private View rootView;
    private ImageView imageView;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this argument mItem stays null, and onResume leaves the views unfilled and
        // starts no downloads.
        if (getArguments().containsKey(ARG_CAMERA)) {
            mItem = (Kamera) getArguments().get(ARG_CAMERA);
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_image_detail, container, false);
        return rootView;
    }


    private void loadWebcam() {
        // An executor left from an earlier call is stopped first, which interrupts any running
        // download.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
        // One worker and a queue of one. A tick that arrives while one download runs and another
        // waits is rejected, and the catch below logs it, so requests do not pile up.
        executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(1));

        if (playerTimerTask != null) {
            playerTimerTask.cancel();
        }
        playerTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Skips ticks once the fragment is no longer attached to an activity.
                if (getActivity() != null) {
                    try {
                        new DownloadImageTask(ImageDetailFragment.this, progressDialog).executeOnExecutor(executor, mItem.getUrl());
                    } catch (Exception e) {
                        Log.e(getTag(), "Webcam Play Error.", e);
                    }
                }
            }
        };
        playerTimer = new Timer();
        // The refresh interval is in seconds, e.g. 30 becomes 30000 ms. Timer rejects a period of
        // zero or less. Cameras other than webcams (the tablet pane shows every type) take 60 s.
        final long schedule = TimeUnit.SECONDS.toMillis(mItem instanceof Webcam ? ((Webcam) mItem).getRefreshIntervall() : 60);
        // A delay of 0 runs the first download at once.
        playerTimer.schedule(playerTimerTask, 0, schedule);
    }


    public void setImage(final Bitmap newImage) {
        // Images that arrive before onResume has looked up the view are dropped.
        if (imageView != null) {
            imageView.setImageBitmap(newImage);
        }
    }


    @Override
    public void onDestroyView() {
        Log.i("ImageDetailFragment", "onDestroyView");
        if (playerTimer != null) {
            playerTimer.cancel();
        }
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        Log.i("ImageDetailFragment", "onPause");
        // The timer and its thread end here; onResume starts a new one.
        if (playerTimer != null) {
            playerTimer.cancel();
        }
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        if (mItem != null) {
            imageView = rootView.findViewById(R.id.image_detail);

            final TextView cameraSectionText = rootView.findViewById(R.id.textImageCameraSection);
            cameraSectionText.setText(mItem.getSection().getName());

            final TextView cameraNameText = rootView.findViewById(R.id.textImageCameraName);
            cameraNameText.setText(mItem.getName());

            final TextView cameraDescriptionText = rootView.findViewById(R.id.textImageCameraDescription);
            cameraDescriptionText.setText(mItem.getDescription());

            // The dialog is shown and dismissed here. A download task shows the same dialog again
            // if no image is shown yet.
            progressDialog = ProgressDialog.show(getActivity(), "Download der Kamerabilder", "Bilddaten puffern...", true);
            progressDialog.setCancelable(true);

            if (imageView != null) {
                loadWebcam();
            }
            progressDialog.dismiss();
        }
        super.onResume();
    }

    /**
     * True once an image has been set on the view. The tasks use this to skip the progress dialog
     * on later refreshes.
     */
    public boolean isImageShown() {
        return imageView != null && imageView.getDrawable() != null;
    }
}
