/*
 * Finishes every activity in its task. Because start launches it as a new task and clears the
 * existing one, all of the app's open screens close together.
 */
package de.weltalor.umd.layer.app.close

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Closes all open activities.
 *
 */
class CloseActivity : AppCompatActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		finishAffinity()
	}

	companion object {
		fun start(context: Context) {
			val intent = Intent(context, CloseActivity::class.java)
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
			context.startActivity(intent)
		}
	}
}
