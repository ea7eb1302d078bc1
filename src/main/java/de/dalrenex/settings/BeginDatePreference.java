/*
 * Shows a spinner-only date picker for the start date, limited to the range from today to the
 * saved end date. When the dialog is confirmed, the chosen day is stored through DatePreference's
 * formatter and setTheDate.
 */
package de.dalrenex.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import de.dalrenex.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class BeginDatePreference extends DatePreference
{

	public BeginDatePreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	private DatePicker datePicker;

	@Override
	protected View onCreateDialogView()
	{
		this.datePicker = new DatePicker(this.getContext());
		this.datePicker.setCalendarViewShown(false);

		// Der kleinst mögliche Tag für die Baustellen
		// So wird sichergestellt, dass die heutigen Baustellen nicht
		// ausgeschlossen werden.
		Calendar minDate = new GregorianCalendar();
		// Truncating to midnight puts the lower bound at the start of today.
		minDate.set(Calendar.HOUR_OF_DAY, 0);
		minDate.set(Calendar.MINUTE, 0);
		minDate.set(Calendar.SECOND, 0);
		minDate.set(Calendar.MILLISECOND, 0);
		this.datePicker.setMinDate(minDate.getTimeInMillis());

		SharedPreferences sharedPref =
			PreferenceManager.getDefaultSharedPreferences(this.getContext().getApplicationContext());
		String keyGeplanteBaustellenZeitFensterEnde =
			this.getContext().getResources().getString(R.string.settings_Filter_Baustellen_Ende);
		Calendar ende = DatePreference.getDateFor(sharedPref, keyGeplanteBaustellenZeitFensterEnde);

		// The maximum is never below the minimum, so if the saved end date lies before today, only
		// today can be picked.
		this.datePicker.setMaxDate(Math.max(ende.getTimeInMillis(), minDate.getTimeInMillis()));

		Calendar defaultDate = this.getDate();
		// The picker starts on the stored date, and this preference is passed as its date-change
		// listener.
		this.datePicker.init(
			defaultDate.get(Calendar.YEAR),
			defaultDate.get(Calendar.MONTH),
			defaultDate.get(Calendar.DAY_OF_MONTH),
			this);

		return this.datePicker;
	}

	@Override
	protected void onDialogClosed(boolean shouldSave)
	{
		// A cancelled dialog, or a picker that was never created, leaves the stored date
		// unchanged. The chosen day is built at midnight local time.
		if (shouldSave && this.datePicker != null)
		{
			Calendar selected =
				new GregorianCalendar(
					this.datePicker.getYear(), this.datePicker.getMonth(),
					this.datePicker.getDayOfMonth());
			this.setTheDate(this.formatter().format(selected.getTime()));
		}
	}
}
