/*
 * Shows a spinner-only date picker for the end date. Its earliest day is tomorrow or the day after
 * the saved start date, whichever is later. A stored end date earlier than that bound is moved
 * onto it before the picker opens, and the chosen day is saved when the dialog is confirmed.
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

public class EndDatePreference extends DatePreference
{

	public EndDatePreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	private DatePicker datePicker;

	@Override
	protected View onCreateDialogView()
	{
		this.datePicker = new DatePicker(this.getContext());
		this.datePicker.setCalendarViewShown(false);

		Calendar minDate = new GregorianCalendar();
		minDate.set(Calendar.HOUR_OF_DAY, 0);
		minDate.set(Calendar.MINUTE, 0);
		minDate.set(Calendar.SECOND, 0);
		minDate.set(Calendar.MILLISECOND, 0);
		minDate.add(Calendar.DAY_OF_MONTH, 1); // Das Enddatum muss spaeter
												// als der Beginn liegen
		SharedPreferences sharedPref =
			PreferenceManager.getDefaultSharedPreferences(this.getContext().getApplicationContext());
		String keyGeplanteBaustellenZeitFensterBegin =
			this.getContext().getResources().getString(R.string.settings_Filter_Baustellen_Beginn);
		Calendar begin =
			DatePreference.getDateFor(sharedPref, keyGeplanteBaustellenZeitFensterBegin);
		begin.add(Calendar.DAY_OF_MONTH, 1); // Mindestens einen Tag nach dem Beginn
		// Takes the later of both bounds. With the start saved ten days ahead the minimum is
		// eleven days ahead, while a start in the past leaves tomorrow.
		minDate.setTimeInMillis(Math.max(begin.getTimeInMillis(), minDate.getTimeInMillis()));

		// Raising the stored date first keeps the picker's initial day at or after its minimum.
		if (this.getDate().before(minDate))
		{
			this.setTheDate(this.formatter().format(minDate.getTime()));
		}

		// No maximum is set, so any later day can be chosen.
		this.datePicker.setMinDate(minDate.getTimeInMillis());
		Calendar defaultDate = this.getDate();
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
