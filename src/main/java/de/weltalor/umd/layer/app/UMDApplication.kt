package de.weltalor.umd.layer.app

import android.content.Context
import androidx.multidex.MultiDexApplication
import com.google.firebase.FirebaseApp
import de.weltalor.umd.core.ServiceLocator
import java.lang.ref.SoftReference
import java.util.concurrent.atomic.AtomicInteger

/**
 * Extends the main Application context with an additional initializer.
 *
 */
class UMDApplication : MultiDexApplication() {

	override fun onCreate() {
		super.onCreate()
		// appContext is assigned first, so it is available to everything that runs after it,
		// including ServiceLocator.initialize.
		appContext = SoftReference(applicationContext)
		FirebaseApp.initializeApp(applicationContext)
		ServiceLocator.initialize(applicationContext)
	}

	companion object {

		/**
		 * Volatile, so a change made on one thread is seen by the others.
		 */
		@Volatile
		var isInitialized = false
			private set

		fun resetInitialized() {
			isInitialized = false
		}

		fun markInitialized() {
			isInitialized = true
		}

		lateinit var appContext: SoftReference<Context>

		/**
		 * Number of the app's screens that are resumed at the moment. Every screen reports its
		 * resume and its pause, so the app is in the foreground while the count is above zero.
		 */
		private val resumedActivities = AtomicInteger(0)

		fun onActivityResumed() {
			resumedActivities.incrementAndGet()
		}

		fun onActivityPaused() {
			// Never below zero, so a pause without a matching resume cannot hide a later resume.
			resumedActivities.updateAndGet { count -> if (count > 0) count - 1 else 0 }
		}

		@JvmStatic
		fun isInForeground(): Boolean = resumedActivities.get() > 0

		/**
		 * An automatic call can only be placed while one of the app's screens is in the
		 * foreground: the countdown screen that dials cannot be opened from the background.
		 * While it is in the foreground the environment also stays active after the sensor
		 * disconnects (AbstractActivity.onPause deactivates it once the app leaves).
		 */
		@JvmStatic
		fun isAutoDialEnabled(): Boolean = isInForeground()
	}
}
