/*
 * Stores an integer setting that the user picks with a slider in a dialog. When the preference is
 * set up, the value comes from the saved preference or from the XML default. The summary and the
 * dialog message are both built from string resources with MessageFormat and that value. Opening
 * the dialog copies the value into a separate slider value, which dragging updates. Only a
 * positive close that the change listener accepts writes it back, persists it and notifies the
 * screen.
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

import java.text.MessageFormat;

public class VerkehrAlarmEntferungPreference extends DialogPreference {
    /**
     * Slider maximum. The slider runs from 0 to this, so values picked by dragging range from 1 to
     * 50.
     */
    private static final int SEEKBAR_RESOLUTION = 50;

    /**
     * mValue is the committed setting. mSliderValue holds the pending choice while the dialog is
     * open and is copied to mValue only on an accepted positive close.
     */
    private int mValue, mSliderValue;

    public VerkehrAlarmEntferungPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.preference_layout_alarmentfernung);
    }

    public VerkehrAlarmEntferungPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setDialogLayoutResource(R.layout.preference_layout_alarmentfernung);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray ta, int index) {
        // Reads the defaultValue attribute as an int, giving 0 if it cannot be read as one.
        return ta.getInteger(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, mValue is still 0 here, so a preference that was never saved reads as 0.
        // Otherwise the XML default is used, and setValue also persists it.
        setValue(restoreValue ? getPersistedInt(mValue) : (Integer) defaultValue);

        final String dialogMessage = getContext().getResources().getString(R.string.settings_verkehr_annaeherung_dialogmessage);
        final String neuerMeldungstext = MessageFormat.format(dialogMessage, mValue);
        setDialogMessage(neuerMeldungstext);
    }

    @Override
    public CharSequence getSummary() {
        final String string = getContext().getResources().getString(R.string.settings_verkehr_annaeherung_zusammenfassung);
        return MessageFormat.format(string, mValue);
    }

    @Override
    public void setSummary(final int id) {
        // Formats the given resource with the current value. If the lookup or the formatting
        // throws, the plain resource id goes to the base class instead.
        try {
            final String string = getContext().getResources().getString(id);
            setSummary(MessageFormat.format(string, mValue));
        } catch (final Exception ignored) {
            super.setSummary(id);
        }
    }

    public int getValue() {
        return this.mValue;
    }

    private void setValue(int value) {
        // Persists on every call but notifies only when the value changes, so the summary is
        // redrawn only then.
        persistInt(value);
        if (value != mValue) {
            this.mValue = value;
            notifyChanged();
        }
    }

    @Override
    protected View onCreateDialogView() {
        final View view = super.onCreateDialogView();
        final TextView message = view.findViewById(android.R.id.message);

        final String dialogMessage = getContext().getResources().getString(R.string.settings_verkehr_annaeherung_dialogmessage);
        setDialogMessage(MessageFormat.format(dialogMessage, mValue));

        final SeekBar seekbar = view.findViewById(R.id.slider_preference_seekbar);
        seekbar.setMax(SEEKBAR_RESOLUTION);
        // Resets the pending value each time the dialog opens, so a drag that was cancelled in an
        // earlier opening does not carry over.
        this.mSliderValue = mValue;
        seekbar.setProgress(mValue);

        // The listener is attached after setProgress, so setting the initial position does not run
        // it.
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress 0 is raised to 1, so dragging to the left end shows and stores 1.
                    // Changes not made by the user keep the earlier pending value.
                    final int newValue = progress <= 0 ? 1 : progress;
                    VerkehrAlarmEntferungPreference.this.mSliderValue = newValue;
                }

                // Updates both the stored message and the visible TextView, because the dialog was
                // already built with the old message.
                final String neuerMeldungstext = MessageFormat.format(dialogMessage, VerkehrAlarmEntferungPreference.this.mSliderValue);
                setDialogMessage(neuerMeldungstext);
                message.setText(neuerMeldungstext);
            }
        });

        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        final int newValue = this.mSliderValue;

        // Cancelling, or a listener that returns false, leaves mValue and the persisted value as
        // they were.
        if (positiveResult && callChangeListener(newValue)) {
            setValue(newValue);
        }

        super.onDialogClosed(positiveResult);
    }
}
