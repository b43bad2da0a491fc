/*
 * Finishes animations on an action mode view held by an ActivityDelegate, with the mode fixed at
 * construction choosing both how the target is cast and which steps run. Modes 0 and 1 reach the
 * same delegate, either through a ModeCallbackWrapper or directly; at the end they restore full
 * opacity and release the delegate's fadeAnimator, and at the start they make the view visible.
 * Any other mode casts the target to a ModeCallback whose host is the delegate, does nothing at
 * start, and at the end hides and closes the mode view.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public final class ActionModeAnimationListener extends ViewAnimationListener {

    public final int mode;

    public final Object target;

    public ActionModeAnimationListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override // unnamed.ViewAnimationListener
    public final void onAnimationEnd() {
        switch (mode) {
            case 0:
                ActivityDelegate delegate = ((ModeCallbackWrapper) target).delegate;
                delegate.actionModeView.setAlpha(1.0f);
                // The listener is cleared before the field is nulled, so the finished animator
                // keeps no link back to this object.
                delegate.fadeAnimator.setListener(null);
                delegate.fadeAnimator = null;
                return;
            case 1:
                ActivityDelegate directDelegate = (ActivityDelegate) target;
                directDelegate.actionModeView.setAlpha(1.0f);
                directDelegate.fadeAnimator.setListener(null);
                directDelegate.fadeAnimator = null;
                return;
            default:
                ModeCallback callback = (ModeCallback) target;
                ActivityDelegate hostDelegate = (ActivityDelegate) callback.host;
                // A popup host is dismissed, otherwise a View parent is asked to
                // reapply window insets.
                hostDelegate.actionModeView.setVisibility(View.GONE);
                PopupWindow popupWindow = hostDelegate.actionModePopup;
                if (popupWindow != null) {
                    popupWindow.dismiss();
                } else if (hostDelegate.actionModeView.getParent() instanceof View) {
                    View parent = (View) hostDelegate.actionModeView.getParent();
                    InsetsHelper.requestApplyInsets(parent);
                }
                hostDelegate.actionModeView.closeMode();
                hostDelegate.fadeAnimator.setListener(null);
                hostDelegate.fadeAnimator = null;
                ViewGroup group = hostDelegate.subDecor;
                // subDecor also reapplies insets once the mode view is closed and gone.
                InsetsHelper.requestApplyInsets(group);
                return;
        }
    }

    @Override // unnamed.ViewAnimationListener
    public void onAnimationStart() {
        switch (mode) {
            case 0:
                ((ModeCallbackWrapper) target).delegate.actionModeView.setVisibility(View.VISIBLE);
                return;
            case 1:
                ActivityDelegate delegate = (ActivityDelegate) target;
                delegate.actionModeView.setVisibility(View.VISIBLE);
                if (delegate.actionModeView.getParent() instanceof View) {
                    View parent = (View) delegate.actionModeView.getParent();
                    InsetsHelper.requestApplyInsets(parent);
                }
                return;
            default:
                return;
        }
    }
}
