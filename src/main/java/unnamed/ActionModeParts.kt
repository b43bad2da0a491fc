/*
 * The action mode parts that ActionModeAnimationListener finishes animations on: the bar view of
 * a mode, the activity delegate that shows it, and the callbacks that lead to that delegate.
 */
package unnamed

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.widget.LinearLayout
import android.widget.PopupWindow
import java.util.WeakHashMap

/** Told when a view animation starts and ends. */
abstract class ViewAnimationListener {
    open fun onAnimationStart() {}

    open fun onAnimationEnd() {}
}

/** The bar of an action mode; closing the mode removes its items. */
class ActionModeView(
    context: Context,
) : LinearLayout(context) {
    fun closeMode() = removeAllViews()
}

/**
 * Shows action modes for an activity: the mode's bar, the running fade of it, the popup that
 * holds the bar when it floats, and the content root under it.
 */
class ActivityDelegate(
    @JvmField val actionModeView: ActionModeView,
    @JvmField val subDecor: ViewGroup,
) {
    @JvmField
    var fadeAnimator: ViewPropertyAnimator? = null

    @JvmField
    var actionModePopup: PopupWindow? = null
}

/** The callback of a mode that [delegate] shows. */
class ModeCallbackWrapper(
    @JvmField val delegate: ActivityDelegate,
)

/** A mode callback and the delegate that hosts it. */
class ModeCallback(
    @JvmField val host: Any?,
)

object ViewHelper {
    /** The running animation of each view. */
    @JvmField
    val animatorMap = WeakHashMap<View, ViewPropertyAnimator>()
}

object InsetsHelper {
    @JvmStatic
    fun requestApplyInsets(view: View) = view.requestApplyInsets()
}
