package de.weltalor.umd.layer.app

import android.content.Context
import androidx.multidex.MultiDexApplication
import com.google.firebase.FirebaseApp
import de.weltalor.umd.core.ServiceLocator
import java.lang.ref.SoftReference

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
	}
}
