/*
 * Inflates a layout containing a WScratchView into this linear layout and routes every touch event
 * to that view, instead of letting normal dispatch pass touches to the children.
 */
package at.torlabex.mobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import at.torlabex.mobile.R;
import winsontan520.WScratchView;

public class ScratchFrameLayout extends LinearLayout
{
    private WScratchView scratchView;

    public ScratchFrameLayout(Context context) 
    {
        super(context);
        init();
    }
    
    public ScratchFrameLayout(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        init();
    }

    public ScratchFrameLayout(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor calls this method, so scratchView is found before any touch arrives.
     */
    private void init() 
    {
        inflate(getContext(), R.layout.scratch_frame_layout, this);
        scratchView = (WScratchView) findViewById(R.id.scratch_view);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) 
    {
        // The scratch view's return value reports whether the event was handled. Other children
        // get no touches through this layout.
        return scratchView.dispatchTouchEvent(ev);
    }
}
