package de.dalrenex.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Base for bound services; clients in the same process get the service object itself through
 * LocalBinder.
 */
public abstract class AbstractService extends Service {

	// Binder given to clients
	private final IBinder mBinder = new LocalBinder();

	private PendingIntent transitionIntent;

	/**
	 * Class used for the client Binder.
	 */
	public class LocalBinder extends Binder {
		public AbstractService getService() {
			// Return this instance of AbstractService so clients can call public methods
			return AbstractService.this;
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return mBinder;
	}

	/**
	 * Created once and then cached. Request code 0 with FLAG_UPDATE_CURRENT means every request
	 * for it targets the same PendingIntent, delivered to GeofenceTransitionsIntentService.
	 */
	PendingIntent getTransitionPendingIntent() {
		if (transitionIntent != null) {
			return transitionIntent;
		} else {
			Intent intent = new Intent(getApplicationContext(), GeofenceTransitionsIntentService.class);
			this.transitionIntent = PendingIntent.getService(getApplicationContext(), 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			return this.transitionIntent;
		}
	}

}
