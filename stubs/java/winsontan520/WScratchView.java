/*
 * Stand-in for the forked WScratchView (not served): a view covered by an overlay (the scratch
 * bitmap, stretched, or plain silver while there is none) that finger strokes clear in circles of
 * the reveal size (its diameter, in pixels) while it is scratchable, showing the views below.
 * getScratchedRatio() is the cleared share of the view in percent, counted on a 40 x 40 grid (a
 * cell counts once a stroke's circle covers its centre). stop() ends the scratching.
 */
package winsontan520;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class WScratchView extends View {
    private static final int GRID = 40;

    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean[] cleared = new boolean[GRID * GRID];
    private int clearedCount;
    private Bitmap scratchBitmap;
    private Bitmap overlay;
    private Canvas overlayCanvas;
    private int revealSize = 30;
    private boolean scratchable;
    private boolean stopped;
    private float lastX;
    private float lastY;

    public WScratchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void setRevealSize(int size) {
        revealSize = size;
    }

    public void setScratchBitmap(Bitmap bitmap) {
        scratchBitmap = bitmap;
        paintOverlay();
    }

    public void setScratchable(boolean scratchable) {
        this.scratchable = scratchable;
    }

    public void stop() {
        stopped = true;
    }

    public float getScratchedRatio() {
        return clearedCount * 100f / cleared.length;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        paintOverlay();
    }

    /** Paints the overlay at the view's size, with the cells cleared so far left clear. */
    private void paintOverlay() {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        overlay = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        overlayCanvas = new Canvas(overlay);
        if (scratchBitmap != null) {
            overlayCanvas.drawBitmap(scratchBitmap, null, new Rect(0, 0, w, h), null);
        } else {
            overlayCanvas.drawColor(Color.rgb(0xC0, 0xC0, 0xC0));
        }
        for (int i = 0; i < cleared.length; i++) {
            if (cleared[i]) {
                int col = i % GRID;
                int row = i / GRID;
                overlayCanvas.drawRect(new Rect(col * w / GRID, row * h / GRID, (col + 1) * w / GRID, (row + 1) * h / GRID), clearPaint);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (overlay != null) {
            canvas.drawBitmap(overlay, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!scratchable || stopped) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scratch(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // circles along the stroke, a quarter of the reveal size apart
                float step = Math.max(1f, revealSize / 4f);
                int stamps = (int) Math.ceil(Math.hypot(x - lastX, y - lastY) / step);
                for (int i = 1; i <= stamps; i++) {
                    scratch(lastX + (x - lastX) * i / stamps, lastY + (y - lastY) * i / stamps);
                }
                break;
            default:
                return true;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    private void scratch(float x, float y) {
        float r = revealSize / 2f;
        if (overlayCanvas != null) {
            overlayCanvas.drawCircle(x, y, r, clearPaint);
        }
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        float cellW = (float) w / GRID;
        float cellH = (float) h / GRID;
        int col0 = Math.max(0, (int) ((x - r) / cellW));
        int col1 = Math.min(GRID - 1, (int) ((x + r) / cellW));
        int row0 = Math.max(0, (int) ((y - r) / cellH));
        int row1 = Math.min(GRID - 1, (int) ((y + r) / cellH));
        for (int row = row0; row <= row1; row++) {
            for (int col = col0; col <= col1; col++) {
                int i = row * GRID + col;
                if (!cleared[i] && Math.hypot((col + 0.5f) * cellW - x, (row + 0.5f) * cellH - y) <= r) {
                    cleared[i] = true;
                    clearedCount++;
                }
            }
        }
    }
}
