/*
 * Lets the user drag a floating button around its parent and snaps it half off the nearest edge
 * when dropped. A first tap slides it 150 px into view, and a second tap removes the button
 * container and shows the overlay again. onTouch is the only entry point and acts as a state
 * machine over lastAction, showedFab and fabSpot, which persist between gestures. While dragging,
 * isOverLapping compares the fab and ftb screen rectangles, and dropping while they overlap closes
 * the overlay. Every constructor view is dereferenced with !!, so each must be set before the
 * first touch.
 */
package agate.topaz.hub.topazhubsdk

import android.app.Activity
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView

class FloatingActionButtonListener(
    topaz: TopazHubMainView?,
    activityMain: Activity?,
    fabLayoutContainerMain: FrameLayout?,
    layoutActivityMain: FrameLayout?,
    overlayViewMain: View?,
    fabMain: ImageButton?,
    ftbMain: ImageButton?,
    menuButtonsMain: ArrayList<ImageView>?
) : View.OnTouchListener {

    /**
     * Offset from the touch point to the view's top-left corner, taken on ACTION_DOWN, so the view
     * keeps the same grip under the finger instead of jumping its corner to it.
     */
    private var dX: Float = 0.toFloat()
    private var dY: Float = 0.toFloat()
    /**
     * Last handled action, DOWN or MOVE; ACTION_UP uses it to tell a plain tap (DOWN) from a drag
     * (MOVE).
     */
    private var lastAction: Int = 0

    /**
     * View position at ACTION_DOWN; ACTION_UP compares against it with a 6 px tolerance, and the
     * !! there relies on a DOWN having come first.
     */
    private var lastX: Float? = null
    private var lastY: Float? = null

    /**
     * Edge the button last snapped to, one of TOP, LEFT, RIGHT or BOTTOM; it picks which way a tap
     * slides the button out, and is LEFT before any drop.
     */
    private var fabSpot = "LEFT"
    /**
     * True after a tap has slid the button out, so the next tap maximizes the overlay; a drop
     * beyond the tap tolerance resets it.
     */
    private var showedFab: Boolean = false


    private val unitySendMessageListener = UnitySendMessageListener()

    private val TAG_OVERLAY = "TOPAZ_OVERLAY"

    private var topazFragment: TopazHubMainView? = topaz
    var activity: Activity? = activityMain
    private var layoutActivity = layoutActivityMain
    private var fabLayoutContainer = fabLayoutContainerMain
    private var layout = overlayViewMain
    private var fab = fabMain
    private var ftb = ftbMain
    private var menuButtons = menuButtonsMain

    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        when (event!!.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = view!!.x
                lastY = view.y
                view.alpha = 1.0f

                // Example: view at x=100 with the finger at rawX=130 gives dX=-30, so moving the
                // finger to rawX=200 places the view at x=170.
                dX = view.x - event.rawX
                dY = view.y - event.rawY
                lastAction = MotionEvent.ACTION_DOWN

                // The ftb target grows from zero to full size over 300 ms on every touch, so it is
                // shown as a drop zone during the drag.
                ftb!!.scaleX = 0F
                ftb!!.scaleY = 0F
                ftb!!.visibility = View.VISIBLE
                ftb!!.animate().scaleY(1F).setDuration(300).start()
                ftb!!.animate().scaleX(1F).setDuration(300).start()

                // Returning true claims the gesture so the MOVE and UP events reach this listener.
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                // Dragging is ignored once the button has been pushed far off-screen
                if (view!!.x >= -150 && view.y >= -150) {
                    view.alpha = 1.0f

                    view.y = event.rawY + dY
                    view.x = event.rawX + dX
                    lastAction = MotionEvent.ACTION_MOVE

                    // Dims the container to half-transparent black while fab and ftb overlap, as a
                    // cue that releasing now will close the overlay.
                    if (isOverLapping()) {
                        fabLayoutContainer!!.setBackgroundColor(Color.BLACK)
                        fabLayoutContainer!!.alpha = 0.5f
                    } else {
                        fabLayoutContainer!!.setBackgroundColor(Color.TRANSPARENT)
                        fabLayoutContainer!!.alpha = 1.0f
                    }
                }
                return true
            }

            MotionEvent.ACTION_UP -> {
                // A DOWN followed directly by UP is a tap with no movement; the first such tap
                // slides the button 150 px inward from the edge named by fabSpot.
                if (lastAction == MotionEvent.ACTION_DOWN && !showedFab) {
                    // Example: after a LEFT snap of a 160 px wide view resting at x=-80, the tap
                    // animates x to 70, fully on screen.
                    when (fabSpot) {
                        "TOP" -> view!!.animate().y(view.y + 150).setDuration(200).start()
                        "LEFT" -> view!!.animate().x(view.x + 150).setDuration(200).start()
                        "RIGHT" -> view!!.animate().x(view.x - 150).setDuration(200).start()
                        "BOTTOM" -> view!!.animate().y(view.y - 150).setDuration(200).start()
                    }
                    showedFab = true
                } else if (lastAction == MotionEvent.ACTION_DOWN && showedFab) {
                    // Second tap: clears the minimized flag, detaches the button container from
                    // the activity layout and shows the overlay, and showedFab returns to false
                    // for the next minimize.
                    topazFragment!!.isMinimize = false
                    layoutActivity!!.removeView(fabLayoutContainer)
                    layout!!.visibility = View.VISIBLE
                    ftb!!.visibility = View.GONE

                    layoutActivity!!.removeView(fabLayoutContainer)
                    layout!!.visibility = View.VISIBLE
                    ftb!!.visibility = View.GONE
                    showedFab = false

                    unitySendMessageListener.OnOverlayIsMaximized()
                    Log.d(TAG_OVERLAY, "Overlay is maximized")
                } else if (lastAction == MotionEvent.ACTION_MOVE) {
                    // A move that stayed within a few pixels of the start counts as a tap
                    if (view!!.x >= lastX!!.minus(6) && view.x <= lastX!!.plus(6) &&
                        view.y >= lastY!!.minus(6) && view.y <= lastY!!.plus(6)
                    ) {
                        // Same tap handling as the DOWN branch, for taps where the finger moved
                        // only slightly.
                        if (!showedFab) {
                            when (fabSpot) {
                                "TOP" -> view.animate().y(view.y + 150).setDuration(200).start()
                                "LEFT" -> view.animate().x(view.x + 150).setDuration(200).start()
                                "RIGHT" -> view.animate().x(view.x - 150).setDuration(200).start()
                                "BOTTOM" -> view.animate().y(view.y - 150).setDuration(200).start()
                            }
                            showedFab = true
                            return true
                        } else {
                            topazFragment!!.isMinimize = false
                            layoutActivity!!.removeView(fabLayoutContainer)
                            layout!!.visibility = View.VISIBLE
                            ftb!!.visibility = View.GONE

                            layoutActivity!!.removeView(fabLayoutContainer)
                            layout!!.visibility = View.VISIBLE
                            ftb!!.visibility = View.GONE
                            showedFab = false

                            unitySendMessageListener.OnOverlayIsMaximized()
                            Log.d(TAG_OVERLAY, "Overlay is maximized")
                            return true
                        }
                    } else {
                        // A real drop: hides ftb and cancels any slid-out state before snapping.
                        showedFab = false
                        ftb!!.visibility = View.GONE

                        // Dropped on ftb: closes the overlay through topazFragment, hides fab,
                        // removes both the container and the overlay from the activity layout and
                        // empties menuButtons; the snap code below still runs afterwards.
                        if (isOverLapping()) {
                            topazFragment!!.CloseOverlay()

                            fab!!.visibility = View.GONE

                            layoutActivity!!.removeView(fabLayoutContainer)
                            layoutActivity!!.removeView(layout)

                            menuButtons!!.clear()
                        }
                        val destination = PointF()
                        val parent = view.parent as View

                        // The top eighth of the parent snaps to TOP and the band within two view
                        // heights of the bottom snaps to BOTTOM; otherwise the half holding x
                        // picks LEFT or RIGHT. Example: in a 1920 px tall parent with a 160 px
                        // view, y<240 is TOP and y>1600 is BOTTOM.
                        if (view.x < parent.width / 2) {
                            if (view.y < parent.height / 8) {
                                val spotGravity = 0f
                                // Leaves half the view off-screen: view.height / 2 is integer
                                // division, so 160 gives -80, which stays above the -150 limit
                                // that still allows dragging.
                                destination.y = spotGravity - view.height / 2
                                destination.x = view.x
                                fabSpot = "TOP"
                            } else if (view.y > parent.height - view.height * 2) {
                                val spotGravity = parent.height.toFloat()
                                destination.y = spotGravity - view.height / 2
                                destination.x = view.x
                                fabSpot = "BOTTOM"
                            } else {
                                val spotGravity = 0f
                                destination.x = spotGravity - view.width / 2
                                destination.y = view.y
                                fabSpot = "LEFT"
                            }
                        } else {
                            if (view.y < parent.height / 8) {
                                val spotGravity = 0f
                                destination.y = spotGravity - view.height / 2
                                destination.x = view.x
                                fabSpot = "TOP"
                            } else if (view.y > parent.height - view.height * 2) {
                                val spotGravity = parent.height.toFloat()
                                destination.y = spotGravity - view.height / 2
                                destination.x = view.x
                                fabSpot = "BOTTOM"
                            } else {
                                val spotGravity = parent.width.toFloat()
                                destination.x = spotGravity - view.width / 2
                                destination.y = view.y
                                fabSpot = "RIGHT"
                            }
                        }

                        // x, y and alpha animate over 100 ms; the button rests at half opacity
                        // until touched again, when ACTION_DOWN restores it to 1.
                        view.animate().x(destination.x).setDuration(100).start()
                        view.animate().y(destination.y).setDuration(100).start()
                        view.animate().alpha(0.5f).setDuration(100).start()
                    }
                }

                return true
            }
            else -> return false
        }
    }

    /**
     * Builds screen-space rectangles from getLocationOnScreen and the measured sizes, so the two
     * positions compare in one coordinate space even when fab and ftb have different parents.
     */
    private fun isOverLapping(): Boolean {
        val loc1 = IntArray(2)
        val loc2 = IntArray(2)
        fab!!.getLocationOnScreen(loc1)
        ftb!!.getLocationOnScreen(loc2)
        val rect1 = Rect(loc1[0], loc1[1], loc1[0] + fab!!.measuredWidth, loc1[1] + fab!!.measuredHeight)
        val rect2 = Rect(loc2[0], loc2[1], loc2[0] + ftb!!.measuredWidth, loc2[1] + ftb!!.measuredHeight)

        // Rect.intersect is true only for a non-empty overlap, so edges that just touch do not
        // count; it also shrinks rect1 to the overlap, which is discarded here.
        return rect1.intersect(rect2)
    }
}
