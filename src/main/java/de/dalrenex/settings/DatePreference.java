package de.dalrenex.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Base of the date settings: the date is stored as text in {@link #formatter()}'s format.
 */
public abstract class DatePreference extends DialogPreference implements DatePicker.OnDateChangedListener
{
	private static final String FORMAT = "yyyy-MM-dd";

	public DatePreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * The date stored under the key, at midnight; now when none (or no readable one) is stored.
	 */
	public static Calendar getDateFor(SharedPreferences sharedPreferences, String key)
	{
		Calendar result = new GregorianCalendar();
		String date = sharedPreferences.getString(key, null);
		if (date != null)
		{
			try
			{
				result.setTime(new SimpleDateFormat(FORMAT, Locale.GERMANY).parse(date));
			}
			catch (ParseException e)
			{
				Log.w(DatePreference.class.getSimpleName(), "Unlesbares Datum " + date, e);
			}
		}
		return result;
	}

	public Calendar getDate()
	{
		return getDateFor(getSharedPreferences(), getKey());
	}

	public void setTheDate(String date)
	{
		persistString(date);
		notifyChanged();
	}

	public DateFormat formatter()
	{
		return new SimpleDateFormat(FORMAT, Locale.GERMANY);
	}

	@Override
	public CharSequence getSummary()
	{
		return getPersistedString(null);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
		// The chosen date is read from the picker when the dialog is closed with OK.
	}
}
