/*
 * Switch preference that, when turned on, asks the location settings API whether the device
 * settings satisfy the app's location request. If they do not but the problem can be resolved, it
 * opens the system dialog to change them. It registers itself as its own change listener when its
 * view is created, and it accepts the new switch state whatever the check finds.
 */
package de.dalrenex.settings;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import de.dalrenex.StrassenSH;

public class StandortAlarmPreference extends SwitchPreference implements Preference.OnPreferenceChangeListener
{
	public StandortAlarmPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public StandortAlarmPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		View result = super.onCreateView(parent);
		// The listener is attached only once a view exists, so changes made before the preference
		// is shown are not checked.
		this.setOnPreferenceChangeListener(this);

		return result;
	}

	private void checkLocationService()
	{
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(StrassenSH.createLocationRequest());

		SettingsClient client = LocationServices.getSettingsClient(this.getContext());
		// Only failures are handled; a successful check needs no action.
		Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

		task.addOnFailureListener(new OnFailureListener()
		{
			// Request code for the resolution dialog; its result is delivered to the hosting
			// Activity's onActivityResult.
			public static final int REQUEST_CHECK_SETTINGS = 2222;

			@Override
			public void onFailure(@NonNull Exception e)
			{

				Context context = StandortAlarmPreference.this.getContext();
				// A dialog is shown only for resolvable failures with an Activity context; all
				// other failures are ignored.
				if (e instanceof ResolvableApiException)
				{
					// Location settings are not satisfied, but this can be fixed
					// by showing the user a dialog.
					if (context instanceof Activity)
					{
						try
						{
							ResolvableApiException resolvable = (ResolvableApiException) e;
							resolvable.startResolutionForResult((Activity) context,
								REQUEST_CHECK_SETTINGS);
						}
						catch (IntentSender.SendIntentException sendEx)
						{
							// Ignore the error.
						}
					}
				}
			}
		});
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		if (Boolean.TRUE.equals(newValue))
		{
			this.checkLocationService();
		}
		// Returning true stores the switch change even if the settings check later fails or the
		// user declines the dialog.
		return true;
	}
}
