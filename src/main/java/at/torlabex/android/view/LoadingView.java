/*
 * Overlay panel that slides in while work is loading and then either slides out or stays to show
 * an empty or error message. setLoading raises or lowers loadingLock, which reports back through
 * onLock and onUnlock. onLock clears both message flags and shows the loading part, so
 * showEmptyMessage or setError must come after the lock and before the unlock to take effect.
 * Because only one animation may run, a lock or unlock that arrives mid-animation is parked in
 * nextState and applied when the animation ends.
 */
package at.torlabex.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import at.torlabex.android.R;

import com.zenvavo.common.convenient.SimpleAnimationListener;
import com.zenvavo.common.util.Lock;

/**
 * A view which shows a loading panel.
 * To change the message depending on the application state, use one of {@link #setLoadingMessage(int)}, {@link #setError(int, View.OnClickListener)} or {@link #showEmptyMessage(boolean)}.
 * Only one Animation can run at a time!
 */
public class LoadingView extends FrameLayout implements Lock.OnLockChangedListener {

    /**
     * Flips visibility when an animation starts, so isVisible already reports the target state
     * while it runs; when it ends, any parked request is carried out.
     */
    public class PanelAnimationListener extends SimpleAnimationListener {

        private boolean setPanelVisible;

        public PanelAnimationListener(boolean setPanelVisible) {
            this.setPanelVisible = setPanelVisible;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            isAnimating = true;
            setVisibility(setPanelVisible ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            isAnimating = false;
            startNextAnimation();
        }


    }

    private Lock loadingLock;

    private Animation panelSlideInAnim;
    private Animation panelSlideOutAnim;

    private boolean showEmptyMessage;
    private boolean showErrorMessage;

    private TextView loadingText;
    private TextView retryText;
    private Button retryButton;

    private View loadingContainer;
    private View emptyContainer;
    private View retryContainer;

    private boolean isAnimating;

    /**
     * Request parked during an animation: 0 none, 1 slide in, 2 handle the unlock. A later request
     * overwrites an earlier one, so a lock followed by an unlock during one animation leaves only
     * 2.
     */
    private int nextState;

    public LoadingView(Context context) {
        super(context);

        init(context);
    }

    private void init(Context context) {

        LayoutInflater.from(getContext()).inflate(R.layout.panel, this, true);

        setBackgroundResource(R.drawable.default_background_blind);

        loadingLock = new Lock();
        loadingLock.setOnLockChangedListener(this);

        panelSlideInAnim = AnimationUtils.loadAnimation(context, R.anim._100_percent_bottom);
        panelSlideInAnim.setAnimationListener(new PanelAnimationListener(true));

        panelSlideOutAnim = AnimationUtils.loadAnimation(context, R.anim._0_percent_bottom);
        panelSlideOutAnim.setAnimationListener(new PanelAnimationListener(false));

        emptyContainer = findViewById(R.id.loading_empty);

        loadingContainer = findViewById(R.id.loading_container);
        loadingText = (TextView) findViewById(R.id.loading_text);

        retryContainer = findViewById(R.id.loading_and_retry_container);
        retryText = (TextView) findViewById(R.id.loading_retry_text);
        retryButton = (Button) findViewById(R.id.loading_retry_button);
    }

    public void setLoadingMessage(int resId) {
        loadingText.setText(resId);
    }

    public void setLoading(boolean isLoading) {

        if (isLoading) {
            loadingLock.increase();
        } else {
            loadingLock.decrease();
        }
    }

    public void showEmptyMessage(boolean showEmpty) {
        this.showEmptyMessage = showEmpty;
    }

    /**
     * Only stores the message and the retry listener; the retry part appears at the next unlock
     * unless an empty message is also set.
     */
    public void setError(int errorMessageRes, View.OnClickListener retryListener) {
        retryText.setText(errorMessageRes);
        retryButton.setOnClickListener(retryListener);

        showErrorMessage = true;
    }

    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    @Override
    public void onLock() {

        // A new loading round drops the messages from the previous one.
        showErrorMessage = false;
        showEmptyMessage = false;

        loadingContainer.setVisibility(View.VISIBLE);
        emptyContainer.setVisibility(View.GONE);
        retryContainer.setVisibility(View.GONE);

        if (!isAnimating) {
            startAnimation(panelSlideInAnim);
        } else {
            nextState = 1;
        }

    }

    @Override
    public void onUnlock() {

        if (!isAnimating) {
            hideOrShowMessage();
        } else {
            nextState = 2;
        }

    }

    private void startNextAnimation() {
        // Each parked request is checked against the current visibility: an unlock only matters
        // while shown, a slide-in only while hidden.
        if (nextState == 2 && isVisible()) {
            hideOrShowMessage();
        } else if (nextState == 1 && !isVisible()) {
            startAnimation(panelSlideInAnim);
        }

        nextState = 0;
    }

    private void hideOrShowMessage() {
        // Empty wins over error; with neither set, the panel slides out.
        if (showEmptyMessage) {
            loadingContainer.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
        } else if (showErrorMessage) {
            loadingContainer.setVisibility(View.GONE);
            retryContainer.setVisibility(View.VISIBLE);
        } else {
            startAnimation(panelSlideOutAnim);
        }
    }

}
