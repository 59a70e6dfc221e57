/*
 * A text view that works as a date field: a click parses its own text to open a DatePickerDialog
 * on that date, and the dialog calls back onDateSet on this same object to write the chosen date
 * as text. The shared sdf holds one pattern for both directions, so what is written can be parsed
 * again on the next click.
 */
package ixvilor.movil.simcros;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A date field: a tap opens a date dialog on the date it shows (today when empty), and the chosen
 * date shows as yyyy-MM-dd, the form in which fecha is stored.
 */
public class DateDisplayPicker extends TextView implements DatePickerDialog.OnDateSetListener {
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public DateDisplayPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                try {
                    cal.setTime(sdf.parse(getText().toString()));
                } catch (ParseException e) {
                    // No date yet: the dialog opens on today
                }
                new DatePickerDialog(getContext(), DateDisplayPicker.this, cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // The picker's month is 0-based, as Calendar expects, so year 2026, month 11 and day 5
        // format as 2026-12-05.
        cal.set(year, month, day);
        setText(sdf.format(cal.getTime()));
    }
}
