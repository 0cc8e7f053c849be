package agate.topaz.hub.topazhubsdk

import android.app.Activity
import android.view.MotionEvent
import android.view.View

// touch listener for the transparent overlay
class DisableTransparentOverlay : View.OnTouchListener {
    private var startX = 0f
    private var startY = 0f

    // when true, touches are passed through instead of being handled as clicks
    var isClickThrough = false

    /**
     * Always returns false, so the touch is never consumed and still reaches the view's other
     * handlers.
     */
    override fun onTouch(view: View?, event: MotionEvent?) : Boolean {

        /***** Disable swipe touch event to overlay *****/
        if (isClickThrough) {
            if (view!!.context is Activity) {

                // In pass-through mode the event is rewritten to screen coordinates before it is
                // released.
                event!!.setLocation(event.rawX, event.rawY)
                return false
            }
            return false
        }

        /***** Disable click touch event to overlay *****/
        when (event!!.action) {
            // The down point is stored so the up event can measure how far the touch moved.
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                startY = event.y
            }
            MotionEvent.ACTION_UP -> {
                val endX = event.x
                val endY = event.y
                if (isAClick(startX, endX, startY, endY)) {
                    view!!.performClick()
                }
            }
        }
        return false
    }

    private fun isAClick(startX: Float, endX: Float, startY: Float, endY: Float): Boolean {
        val differenceX = Math.abs(startX - endX)
        val differenceY = Math.abs(startY - endY)
        // Each axis may move at most 200 px, so a 150 px drag still counts as a click and 201 px
        // does not.
        return !(differenceX > CLICK_ACTION_THRESHOLD || differenceY > CLICK_ACTION_THRESHOLD)
    }

    companion object {
        private const val CLICK_ACTION_THRESHOLD = 200
    }
}
