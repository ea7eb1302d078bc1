/*
 * Dialog preference in which the user picks an integer radius on a seek bar from 0 to 50. The
 * value is persisted as an int and shown in the summary and dialog message through MessageFormat.
 * The dialog works on mSliderValue, which onCreateDialogView resets to the stored mValue. Only a
 * positive close in onDialogClosed copies it back through setValue.
 */
package de.dalrenex.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import de.dalrenex.R;

public class BaustellenAlarmEntferungPreference extends DialogPreference {

	// Die maximale Einstellung des Baustellenannäherungsradius im seekbar
	private static final int SEEKBAR_RESOLUTION = 50;

	/**
	 * mSliderValue holds the value shown while the dialog is open and is discarded when the dialog
	 * is cancelled.
	 */
	private int mValue, mSliderValue; // mValue = Der endgültige Wert

	public BaustellenAlarmEntferungPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setDialogLayoutResource(R.layout.preference_layout_alarmentfernung);
	}

	public BaustellenAlarmEntferungPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setDialogLayoutResource(R.layout.preference_layout_alarmentfernung);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Default taken from the XML attribute, or 0 when it is absent.
		return a.getInteger(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// When restoring, the persisted int is used, with mValue (still 0 at this point) as the
		// fallback.
		this.setValue(restoreValue ? this.getPersistedInt(this.mValue) : (Integer) defaultValue);

		String dialogMessage =
			this.getContext().getResources()
				.getString(R.string.settings_baustellen_annaeherung_dialogmessage);

		// Setze den Bearbeiter-Text mit dem neuen Wert
		String neuerMeldungstext = java.text.MessageFormat.format(dialogMessage, this.mValue);
		this.setDialogMessage(neuerMeldungstext);
	}

	@Override
	public CharSequence getSummary() {
		String string =
			this.getContext().getResources()
				.getString(R.string.settings_baustellen_annaeherung_zusammenfassung);
		return java.text.MessageFormat.format(string, this.mValue);
	}

	@Override
	public void setSummary(int summary) {
		// Formats the resource string with the current value. Any exception, such as a pattern
		// that MessageFormat rejects, falls back to the plain resource summary.
		try {
			this.setSummary(java.text.MessageFormat.format(
				this.getContext().getResources().getString(summary),
				this.mValue));
		}
		catch (Exception e) {
			super.setSummary(summary);
		}
	}

	// Liesst den gegenwärtigen Baustellenannäherungsradius aus
	public int getValue() {
		return this.mValue;
	}

	// Setzt den Baustellenannäherungsradius auf value
	private void setValue(int value) {
		// Persists on every call but notifies listeners only when the value actually changed.
		this.persistInt(value);
		if (value != this.mValue) {
			this.mValue = value;
			this.notifyChanged();
		}
	}

	@Override
	protected View onCreateDialogView() {
		View view = super.onCreateDialogView();

		final TextView message = view.findViewById(android.R.id.message);

		final String dialogMessage =
			this.getContext().getResources()
				.getString(R.string.settings_baustellen_annaeherung_dialogmessage);
		this.setDialogMessage(java.text.MessageFormat.format(dialogMessage, this.mValue));

		SeekBar seekbar = view.findViewById(R.id.slider_preference_seekbar);
		seekbar.setMax(SEEKBAR_RESOLUTION);
		this.mSliderValue = this.mValue;
		// setProgress triggers onProgressChanged with fromUser false, which only refreshes the
		// text and leaves mSliderValue at mValue.
		seekbar.setProgress(this.mValue);

		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				if(fromUser) {
					// A user move to 0 is stored as 1, so the smallest value that can be saved is
					// 1, although the seek bar itself still shows 0.
					BaustellenAlarmEntferungPreference.this.mSliderValue = progress <= 0 ? 1 : progress;
				}
				String neuerMeldungstext =
					java.text.MessageFormat.format(
						dialogMessage,
						BaustellenAlarmEntferungPreference.this.mSliderValue);

				BaustellenAlarmEntferungPreference.this.setDialogMessage(neuerMeldungstext);
				// Both the stored message and the visible TextView are updated so the text follows
				// the slider while the dialog is open.
				message.setText(neuerMeldungstext);
			}
		});

		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		int newValue = this.mSliderValue;
		if (positiveResult) {
			// The value is saved only if the change listener accepts it.
			if (this.callChangeListener(newValue)) {
				this.setValue(newValue);
			}
		}
		super.onDialogClosed(positiveResult);
	}
}
