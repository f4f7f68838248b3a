package at.torlabex.mobile.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * A date picker that starts at the given date (today when null). Callers override onDateSet.
 * Callers subclass it anonymously, and a FragmentManager refuses anonymous fragment classes, so
 * the dialog is hosted by the public static {@link Host}, which hands the picked date back here. A Host
 * restored after a re-creation has no picker to hand it to and closes.
 */
public class DatePickerFragment implements DatePickerDialog.OnDateSetListener {

	private final Calendar calendar;

	public DatePickerFragment(Calendar calendar) {
		this.calendar = calendar;
	}

	public void show(FragmentManager manager, String tag) {
		Host host = new Host();
		host.picker = this;
		host.show(manager, tag);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
	}

	public static class Host extends DialogFragment {

		private DatePickerFragment picker;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Restored after a re-creation, the picker and the screen it fills are gone: the dialog closes.
			if (picker == null) {
				setShowsDialog(false);
				dismissAllowingStateLoss();
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Calendar c = picker.calendar != null ? picker.calendar : Calendar.getInstance();
			return new DatePickerDialog(getActivity(), picker, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH));
		}
	}
}
