/*
 * Holds a SeekBar's tick-mark drawable, read from its tickMark attribute, and draws one mark at
 * each step of the bar's range.
 */
package unnamed;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

public final class SeekBarTintHelper {
    public final SeekBar view;
    public Drawable tickMark;

    public SeekBarTintHelper(SeekBar view) {
        this.view = view;
    }

    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
        // Reads only android.R.attr.tickMark, with the given default style attribute and no
        // default style resource.
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, new int[] {android.R.attr.tickMark}, defStyleAttr, 0);
        try {
            tickMark = a.getDrawable(0);
        } finally {
            // Recycling in finally releases the TypedArray even when getDrawable throws.
            a.recycle();
        }
        if (tickMark != null) {
            // With the view as its callback the drawable can invalidate the view; a stateful
            // drawable also takes the view's current drawable state at once.
            tickMark.setCallback(view);
            if (tickMark.isStateful()) {
                tickMark.setState(view.getDrawableState());
            }
        }
        view.invalidate();
    }

    public void drawTickMarks(Canvas canvas) {
        // The number of intervals, e.g. a range of 0..4 gives 4 steps and 5 marks.
        int steps = view.getMax() - view.getMin();
        // No drawable, or a range of one step or less, draws no marks.
        if (tickMark == null || steps <= 1) {
            return;
        }
        // Bounds are centred on the origin and reach at least 1 px each way, so a drawable with
        // intrinsic size -1 (since -1 / 2 is 0) still gets 2x2 bounds.
        int halfWidth = Math.max(1, tickMark.getIntrinsicWidth() / 2);
        int halfHeight = Math.max(1, tickMark.getIntrinsicHeight() / 2);
        tickMark.setBounds(-halfWidth, -halfHeight, halfWidth, halfHeight);
        // E.g. width 220, paddings of 10 and 4 steps give a spacing of 50, with marks at x 10, 60,
        // 110, 160 and 210.
        float spacing = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / (float) steps;
        int saved = canvas.save();
        canvas.translate(view.getPaddingLeft(), view.getHeight() / 2f);
        for (int i = 0; i <= steps; i++) {
            tickMark.draw(canvas);
            canvas.translate(spacing, 0);
        }
        // Restoring to the saved count undoes every translate made in the loop.
        canvas.restoreToCount(saved);
    }
}
