/*
 * Base fragment that adds a loading, error and empty-state overlay to its layout and gives
 * subclasses methods to drive it. onViewCreated attaches the overlay only when the root view is a
 * ViewGroup whose only child is a RelativeLayout. In every other case it logs a warning, loadView
 * stays null and each setter below quietly does nothing. setError picks one of three messages:
 * offline for a connection failure, server for any other RPC failure, client for every other
 * exception.
 */
package at.torlabex.android.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import at.torlabex.android.R;
import at.torlabex.android.remoting.RpcException;
import at.torlabex.android.view.LoadingView;

import com.zenvavo.common.util.Logger;

import org.restlet.data.Status;

public abstract class AbstractLoadingFragment extends EventBusFragment {

    private LoadingView loadView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (view instanceof ViewGroup) {
            ViewGroup frameLayout = (ViewGroup) view;

            // Exactly one child is required, and it must be the RelativeLayout the overlay is
            // added to.
            if (frameLayout.getChildCount() == 1 && frameLayout.getChildAt(0) instanceof RelativeLayout) {
                RelativeLayout layout = (RelativeLayout) frameLayout.getChildAt(0);

                // Starts hidden; the setters below decide what it shows.
                loadView = new LoadingView(layout.getContext());
                loadView.setVisibility(View.GONE);
                // Added as the last child, so RelativeLayout draws it above the fragment's own
                // views; it fills the width and wraps its height.
                layout.addView(loadView, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            } else {
                Logger.w(this, "Not a relative layout no loader will be attached.");
            }
        } else {
            Logger.w(this, "Fragment has wrong parent, no loader will be attached.");
        }

        // The overlay exists before super runs, so subclasses that call super first can use the
        // setters straight after.
        super.onViewCreated(view, savedInstanceState);
    }

    public void setLoading(boolean show) {
        if (loadView != null) {
            loadView.setLoading(show);
        }
    }

    public void setLoadingMessage(int resId) {
        if (loadView != null) {
            loadView.setLoadingMessage(resId);
        }
    }

    public void setError(Exception exception, android.view.View.OnClickListener retryListener) {
        if (loadView != null) {
            // TODO this is not a clean approach need to find some other way than instanceOf
            if (exception instanceof RpcException) {
                RpcException rpcException = (RpcException) exception;

                // A connection status gives the offline message; any other RPC status, such as a
                // server error, gives the server message.
                if (rpcException.getStatus() == Status.CONNECTOR_ERROR_CONNECTION) {
                    loadView.setError(R.string.load_error_offline, retryListener);
                } else {
                    loadView.setError(R.string.load_error_server, retryListener);
                }
            } else {
                loadView.setError(R.string.load_error_client, retryListener);
            }
        }
    }

    public void showEmptyMessage(boolean show) {
        if (loadView != null) {
            loadView.showEmptyMessage(show);
        }
    }
}
