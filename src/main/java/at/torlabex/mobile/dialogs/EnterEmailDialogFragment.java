/*
 * Shows an alert dialog holding one e-mail text field. On OK the trimmed text goes to the listener
 * given to setListener, but only when a listener is set and the text is not empty. Cancel closes
 * the dialog without any call.
 */
package at.torlabex.mobile.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import at.torlabex.mobile.R;

/**
 * Asks for an e-mail address and hands a non-empty one to the listener.
 */
public class EnterEmailDialogFragment extends DialogFragment {

	public interface OnInputListener {
		void onResetPassword(String email);
	}

	/**
	 * A plain field that is not saved in the arguments, so a dialog re-created by the system has
	 * no listener and its OK button then does nothing.
	 */
	private OnInputListener listener;

	public EnterEmailDialogFragment() {
	}

	public void setListener(OnInputListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final EditText etMail = new EditText(getActivity());
		etMail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		etMail.setHint(R.string.coupon_enter_email_hint);

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.coupon_enter_email_title)
				.setView(etMail)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Trimming comes before the empty check, so input of only spaces, such as
						// "  ", becomes "" and is dropped.
						String email = etMail.getText().toString().trim();
						if (listener != null && !TextUtils.isEmpty(email)) {
							listener.onResetPassword(email);
						}
					}
				})
				.setNegativeButton(R.string.action_cancel, null)
				.create();
	}
}
