/*
 * Wraps the emergency-call row of the hosting activity: the constructor resolves the container,
 * label and two icons once and wires the given click listener to the container. setActive and
 * setInactive switch the enabled flag, the background and a single colour shared by the label and
 * both icons, while setLabel only replaces the text and leaves the look unchanged.
 */
package de.weltalor.umd.layer.app.ui.overview

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import de.weltalor.umd.R

class EmergencyCallView(
    activity: Activity,
    clickListener: View.OnClickListener
) {

    /**
     * Looked up once in the constructor, so the activity must already show a layout with these
     * ids.
     */
    private val layout: ConstraintLayout = activity.findViewById(R.id.emergency_call)
    private val textView: TextView = activity.findViewById(R.id.emergency_call_text_view)
    private val iconLeft: ImageView = activity.findViewById(R.id.emergency_call_icon_left)
    private val iconRight: ImageView = activity.findViewById(R.id.emergency_call_icon_right)

    init {
        layout.setOnClickListener(clickListener)
    }

    fun setInactive(applicationContext: Context) {
        // Disabling the container keeps its click listener from firing while the row is inactive.
        layout.isEnabled = false
        layout.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.background_color_disabled))
        val textColor = ContextCompat.getColor(applicationContext, R.color.text_color_disabled)
        textView.setTextColor(textColor)
        iconLeft.setColorFilter(textColor)
        iconRight.setColorFilter(textColor)
    }

    /**
     * Changes only the text; the current active or inactive colours stay as they are.
     */
    fun setLabel(newText: CharSequence){
        textView.text = newText
    }

    fun setActive(applicationContext: Context)
    {
        layout.isEnabled = true
        layout.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.emergency_background_color))
        val textColor = ContextCompat.getColor(applicationContext, R.color.text_color)
        textView.setTextColor(textColor)
        iconLeft.setColorFilter(textColor)
        iconRight.setColorFilter(textColor)
    }
    
}
