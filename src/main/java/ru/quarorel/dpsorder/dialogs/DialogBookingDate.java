package ru.quarorel.dpsorder.dialogs;

import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.ActivityReservation;
import ru.quarorel.dpsorder.R;

/**
 * Picks the date and time of a table booking and hands them to ActivityReservation.setDate as
 * one Calendar in the device's time zone. Only a moment later than now is accepted.
 */
@EFragment(R.layout.dialog_booking_date)
public class DialogBookingDate extends BaseDPSOrderDialog {

    @ViewById
    DatePicker date_picker;

    @ViewById
    TimePicker time_picker;

    @AfterViews
    void initDialog() {
        Calendar now = Calendar.getInstance();
        // Days before today cannot be picked; a past hour of today is refused on confirm.
        date_picker.setMinDate(now.getTimeInMillis() - 1000);
        time_picker.setIs24HourView(true);
        time_picker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
        time_picker.setCurrentMinute(now.get(Calendar.MINUTE));
    }

    @Click(R.id.booking_date_ok)
    void confirm() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(date_picker.getYear(), date_picker.getMonth(), date_picker.getDayOfMonth(),
                time_picker.getCurrentHour(), time_picker.getCurrentMinute(), 0);

        if (!calendar.after(Calendar.getInstance())) {
            Toast.makeText(getActivity(), R.string.booking_date_in_past, Toast.LENGTH_SHORT).show();
            return;
        }

        if (getActivity() instanceof ActivityReservation) {
            ((ActivityReservation) getActivity()).setDate(calendar);
        }
        dismiss();
    }

    @Click(R.id.booking_date_cancel)
    void cancel() {
        dismiss();
    }
}
