/*
 * A SeekBar that hands tick-mark handling to a SeekBarTintHelper built in the constructor from the
 * seekBarStyle attributes. The helper's tickMark drawable follows the view's lifecycle: drawable
 * state changes are copied to it, state jumps skip its transition, and each draw paints the marks
 * after the bar itself.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import net.privarix.app.R;

public final class TintedSeekBar extends SeekBar {
    public final SeekBarTintHelper tintHelper;

    public TintedSeekBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, R.attr.seekBarStyle);
        ThemeChecker.checkAppCompatTheme(this, getContext());
        SeekBarTintHelper helper = new SeekBarTintHelper(this);
        this.tintHelper = helper;
        helper.loadFromAttributes(attributeSet, R.attr.seekBarStyle);
    }

    @Override // android.widget.ProgressBar, android.view.View
    public final void drawableStateChanged() {
        super.drawableStateChanged();
        SeekBarTintHelper helper = this.tintHelper;
        View view = helper.view;
        Drawable drawable = helper.tickMark;
        // setState returns true only when the drawable's look changed, so the view redraws only
        // then; a null or stateless tick mark is skipped.
        if (drawable != null && drawable.isStateful() && drawable.setState(view.getDrawableState())) {
            view.invalidateDrawable(drawable);
        }
    }

    @Override // android.widget.ProgressBar, android.view.View
    public final void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        Drawable drawable = this.tintHelper.tickMark;
        if (drawable != null) {
            drawable.jumpToCurrentState();
        }
    }

    @Override // android.widget.ProgressBar, android.view.View
    public final synchronized void onDraw(Canvas canvas) {
        // Marks are drawn after super.onDraw, so they land on top of the track and thumb.
        super.onDraw(canvas);
        this.tintHelper.drawTickMarks(canvas);
    }
}
