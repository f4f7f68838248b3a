/*
 * Shows a titled list of share options and passes the tapped row to the host activity, which must
 * implement the nested listener. onAttach keeps the activity as the listener, onCreateDialog
 * builds the list from a string array resource, and onClick picks a callback by row index and then
 * dismisses the dialog.
 */
package at.torlabex.android.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import at.torlabex.android.R;

public class ShareSelectionDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private OnShareSelectedListener listener;

    public static ShareSelectionDialogFragment createInstance() {
        return new ShareSelectionDialogFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that lacks the interface fails at attach time with a message naming the activity,
        // not later on a click.
        try {
            this.listener = (OnShareSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnShareSelectedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.share_title).setItems(R.array.share_options, this);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case 0:
            listener.onFacebookShareSelected();
            break;
        // Case 1 falls through to default, so row 0 calls the first callback and every other
        // index, including extra array entries, calls onMoreShareSelected.
        case 1:
        default:
            listener.onMoreShareSelected();
        }

        // Runs after either callback, so the dialog always closes once an option is chosen.
        dismiss();
    }

    public interface OnShareSelectedListener {

        public void onFacebookShareSelected();

        public void onMoreShareSelected();
    }
}
