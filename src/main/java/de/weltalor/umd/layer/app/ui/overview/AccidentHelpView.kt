/*
 * Wraps the accident-help row of the hosting activity: the constructor resolves the row container,
 * its label and its two icons once and attaches the given click listener to the container.
 * setActive and setInactive then switch the row between two looks, each setting the enabled flag,
 * a background colour and one text colour that tints the label and both icons alike.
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

class AccidentHelpView(
    activity: Activity,
    clickListener: View.OnClickListener
) {

    /**
     * Resolved once at construction, so the activity's content view must already contain these ids
     * or initialization fails.
     */
    private val layout: ConstraintLayout = activity.findViewById(R.id.accident_help)
    private val textView: TextView = activity.findViewById(R.id.accident_help_text_view)
    private val iconLeft: ImageView = activity.findViewById(R.id.accident_help_icon_left)
    private val iconRight: ImageView = activity.findViewById(R.id.accident_help_icon_right)

    init {
        layout.setOnClickListener(clickListener)
    }

    fun setInactive(applicationContext: Context) {
        // A disabled container no longer calls its click listener, so the inactive row ignores
        // taps.
        layout.isEnabled = false
        layout.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.background_color_disabled))
        val textColor = ContextCompat.getColor(applicationContext, R.color.text_color_disabled)
        textView.setTextColor(textColor)
        iconLeft.setColorFilter(textColor)
        iconRight.setColorFilter(textColor)
    }

    fun setActive(applicationContext: Context) {
        layout.isEnabled = true
        layout.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.accident_background_color))
        val textColor = ContextCompat.getColor(applicationContext, R.color.text_color)
        textView.setTextColor(textColor)
        iconLeft.setColorFilter(textColor)
        iconRight.setColorFilter(textColor)
    }

}
