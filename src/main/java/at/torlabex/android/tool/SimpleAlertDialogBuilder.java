/*
 * Wraps AlertDialog.Builder to make alert dialogs that cannot be cancelled and show the system
 * alert icon, with a title and message given as string resource ids. Because the dialog cannot be
 * cancelled, create() adds an OK button without a listener when no button was set, so the user
 * always has a way to close it.
 */
package at.torlabex.android.tool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class SimpleAlertDialogBuilder {

	private AlertDialog.Builder builder;
	private boolean hasButtons;

	public SimpleAlertDialogBuilder(Context c) {
		init(c);
	}

	private void init(Context c) {
		builder = new AlertDialog.Builder(c);
		builder.setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert);
		hasButtons = false;
	}

	/**
	 * Both arguments are string resource ids, not text.
	 */
	public SimpleAlertDialogBuilder setTitleAndMessage(int title, int message) {
		builder.setMessage(message).setTitle(title);
		return this;
	}

	public SimpleAlertDialogBuilder setPositiveButton(int text, DialogInterface.OnClickListener onClickListener) {
		builder.setPositiveButton(text, onClickListener);
		hasButtons = true;
		return this;
	}

	public SimpleAlertDialogBuilder setOKButton(DialogInterface.OnClickListener onClickListener) {
		return setPositiveButton(android.R.string.ok, onClickListener);
	}

	/**
	 * Buttons count only when added through this wrapper, since hasButtons is the flag that is
	 * checked.
	 */
	public AlertDialog create() {
		if (!hasButtons)
			setOKButton(null);
		return builder.create();
	}
}
