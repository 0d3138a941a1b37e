/*
 * Shows an emergency confirmation screen chosen from the activation and event type in the intent
 * extras, keeps the device awake and vibrates, and for automatic activation also plays a ringtone
 * at full music volume and counts down ten seconds. onCreate reads the extras, sets the layout,
 * binds both buttons, takes a wake lock and starts the countdown. Back, home, both buttons and the
 * end of the countdown all go through finishWithResult. That method first either starts
 * CallMonitoringService and dials, or cleans up the scheduled call, and then releases the
 * vibration, timer, media player, keyguard flags and wake lock before finishing. The countdown
 * runs on a Timer thread and posts all UI work onto the main-thread handler.
 */
package de.weltalor.umd.layer.app.ui.emergency

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.os.Vibrator
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import de.weltalor.umd.R
import de.weltalor.umd.activity.helper.ActivityHelper
import de.weltalor.umd.activity.helper.AndroidHelper
import de.weltalor.umd.emergency.EmergencyCallScheduler
import de.weltalor.umd.env.HeadsetEnvironmentAnalyzer
import de.weltalor.umd.env.platform.AudioControl
import de.weltalor.umd.env.platform.AudioControlImpl
import de.weltalor.umd.layer.app.ui.AbstractActivity
import de.weltalor.umd.service.CallMonitoringService
import de.weltalor.umd.util.EventActivation
import de.weltalor.umd.layer.model.database.emergency.EventType
import de.weltalor.umd.util.Logger
import de.weltalor.umd.vo.CallMonitorSettingsVO
import java.util.Timer

class EmergencyDetectedActivity : AbstractActivity(), View.OnClickListener, AudioManager.OnAudioFocusChangeListener {

	/**
	 * With repeat index 0, the vibrator waits 100 ms, vibrates 200 ms and loops from the start
	 * until releaseResources cancels it.
	 */
	private val vibratePattern = longArrayOf(100, 200)

	/**
	 * Set only by the automatic countdown and read again in releaseResources.
	 */
	private var audioFocusGranted: Boolean = false

	private lateinit var audioManager: AudioControl
	private lateinit var powerManager: PowerManager
	private lateinit var vibrator: Vibrator
	private lateinit var powerWakeLock: PowerManager.WakeLock
	private lateinit var timeRemainingTextView: TextView
    /**
     * Stays null unless activation is AUTOMATIC.
     */
    private var countdownTask: CountdownTask? = null

	private var numberToCall: String? = null
	/**
	 * getBoolean returns false when the key is missing, and an intent without extras ends with the
	 * NONE exception in onCreate, so the non-null assertion in handleCallResult holds once
	 * onCreate has succeeded.
	 */
	private var callWithData: Boolean? = null

	/**
	 * Lets the Timer thread hand UI updates and the final finish to the main thread.
	 */
	private val handler = Handler(Looper.getMainLooper())
	/**
	 * java.util.Timer starts its thread when it is built, for every activation; releaseResources
	 * cancels it.
	 */
	private val countdownTimer = Timer("Countdown Timer")
	/**
	 * Released in stopMediaPlayer, after which it cannot be reused.
	 */
	private val mediaPlayer = MediaPlayer()
	private var activation: EventActivation = EventActivation.NONE


    override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		this.audioManager = AudioControlImpl(applicationContext)
		this.powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
		this.vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

		val extras = intent?.extras
		if (extras != null) {
            this.numberToCall = extras.getString(EXTRA_NUMBER_TO_CALL)
			this.callWithData = extras.getBoolean(EXTRA_CALL_WITH_DATA)
			this.activation = EventActivation.fromValue(extras.getInt(EXTRA_ACTIVATION, EventActivation.NONE.valueOf()))
		} else
			this.activation = EventActivation.NONE

		// AUTOMATIC uses the countdown layout. MANUAL picks a layout by event type: BREAKDOWN uses
		// et3 and EMERGENCY uses et1. Every other type, and NONE, throws, so the screen only opens
		// with valid extras.
		when(this.activation) {
			EventActivation.AUTOMATIC -> setContentView(R.layout.automatic_emergency_activity).also {
                this.timeRemainingTextView = findViewById(R.id.time_remaining)
            }
			EventActivation.MANUAL -> {
                // A missing EXTRA_EVENT_TYPE falls back to NONE and then hits the exception below.
                val eventType: EventType? = EventType.fromValue(if (extras != null) extras.getInt(EXTRA_EVENT_TYPE, EventType.NONE.valueOf()) else EventType.NONE.valueOf())
				when(eventType) {
					EventType.BREAKDOWN -> setContentView(R.layout.manual_emergency_et3_activity)
					EventType.EMERGENCY -> setContentView(R.layout.manual_emergency_et1_activity)
					EventType.TEST,
					EventType.CRASH,
					EventType.ILLEGAL,
					EventType.NONE,
                    null -> {
						throw RuntimeException("$eventType is not a valid eventType in this case!")
					}
				}
			}
            EventActivation.NONE -> {
				throw RuntimeException("NONE is not a valid activation type!")
			}
        }

		// This must come after setContentView, because bindButtons looks up immediately_call and
		// cancel_call_button, which every accepted layout therefore needs.
		setupToolbar(false)
		bindButtons()

		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		this.powerWakeLock = acquireWakeLock()

		// This runs last because CountdownTask's init posts a text update that uses
		// timeRemainingTextView.
		startCountdown()
	}

	/**
	 * Back counts as cancelling the call.
	 */
	override fun onBackPressed() {
		finishWithResult(false)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when(item.itemId) {
			android.R.id.home -> {
				finishWithResult(false)
				true
			}
			else -> super.onOptionsItemSelected(item)
		}
	}

	/**
	 * Focus changes are ignored; only the result of the initial request is kept.
	 */
	override fun onAudioFocusChange(focusChange: Int) {
	}

	override fun onClick(view: View) {
		when(view.id) {
			R.id.immediately_call -> finishWithResult(true)
			R.id.cancel_call_button -> finishWithResult(false)
		}
	}

	/**
	 * The result is handled before resources are released, so the service start and dialing happen
	 * while the wake lock is still held.
	 */
	private fun finishWithResult(isReportToCreate: Boolean) {
		handleCallResult(isReportToCreate)
		releaseResources()

		finish()
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
	}

	/**
	 * On confirm, the service receives ALERTCALL settings for this activation under
	 * "callMonitorSettings", and then numberToCall is dialed. On cancel, the scheduler is cleaned
	 * up with the current time only when callWithData was requested.
	 */
	private fun handleCallResult(isReportToCreate: Boolean) {
		if(isReportToCreate) {
			val settings: CallMonitorSettingsVO = CallMonitorSettingsVO.Builder(CallMonitorSettingsVO.CallContext.ALERTCALL, this.activation).build()
			val intent = Intent(applicationContext, CallMonitoringService::class.java)
			intent.putExtra("callMonitorSettings", settings)
			startService(intent)
			ActivityHelper.dialNumber(applicationContext, numberToCall)
		}
		else {
			if(callWithData!!)
				EmergencyCallScheduler.getInstance().cleanUp(System.currentTimeMillis())
		}
	}

	/**
	 * acquire() is called without a timeout; releaseResources frees the lock.
	 */
	@SuppressLint("WakelockTimeout")
	private fun acquireWakeLock(): PowerManager.WakeLock {
		// AUTOMATIC uses AndroidHelper's keyguard lock. Otherwise a full wake lock turns the
		// screen on and keeps it lit briefly after release.
		val wakeLock =
			if (this.activation == EventActivation.AUTOMATIC)
				AndroidHelper.acquireKeyguardWakeLock(this)
			else
				this.powerManager.newWakeLock(
					PowerManager.FULL_WAKE_LOCK
							or PowerManager.ACQUIRE_CAUSES_WAKEUP
							or PowerManager.ON_AFTER_RELEASE,
					"umd:EmergencyWakelock"
				)

		wakeLock.acquire()

		// This calls the hidden PowerManager.userActivity(long, boolean) by reflection to report
		// user activity now. If the method is missing or denied, the failure is only logged.
		try {
			val powerManagerClass = Class.forName("android.os.PowerManager")
			val userActivity = powerManagerClass.getDeclaredMethod(
				"userActivity",
				java.lang.Long.TYPE,
				java.lang.Boolean.TYPE
			)
			userActivity.invoke(powerManager, SystemClock.uptimeMillis(), false)
		} catch (e: Exception) {
			Logger.warnWithThrowable(LOG_TAG, e.message, e)
		}

		return wakeLock
	}

	/**
	 * The finally block runs even when a cancel or player step throws. The wake lock release has
	 * its own try so a failure there cannot mask the earlier steps.
	 */
	private fun releaseResources() {
		try {
			this.vibrator.cancel()
			this.countdownTimer.cancel()
            this.countdownTask?.cancel()
			stopMediaPlayer()
		} catch (e: Exception) {
			Logger.errorWithThrowable(LOG_TAG, e.message, e)
		} finally {
			if (this.audioFocusGranted)
				AndroidHelper.registerAudioFocusListener(this.audioManager, this)

			// Only AUTOMATIC took keyguard flags, so only it clears them.
			if (this.activation == EventActivation.AUTOMATIC) {
				AndroidHelper.releaseKeyguardFlags(this)
			}

			try {
				if (this.powerWakeLock.isHeld) {
					this.powerWakeLock.release()
				}
			} catch (e: Exception) {
				Logger.errorWithThrowable(LOG_TAG, e.message, e)
			}
		}
	}

	/**
	 * This takes the first ringtone from RingtoneManager's cursor and joins its URI column and id
	 * into a content URI. If the cursor is empty or the player fails, the exception is logged and
	 * no sound plays.
	 */
	private fun startRingtone() {
		try {
			val ringtonManager = RingtoneManager(this)
			ringtonManager.setType(RingtoneManager.TYPE_RINGTONE)
			val cursor = ringtonManager.getCursor()
			cursor.moveToNext()

            val folder = cursor.getString(RingtoneManager.URI_COLUMN_INDEX)
			val id = cursor.getString(RingtoneManager.ID_COLUMN_INDEX)

			this.mediaPlayer.setDataSource(applicationContext, Uri.parse("$folder/$id"))

			val headsetReceiver = HeadsetEnvironmentAnalyzer.getInstance()

			if(headsetReceiver.isHeadsetConnected().not()) { //No headset connected - play over the music stream
				this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
			}

			// prepare() is synchronous, so start() can follow at once.
			mediaPlayer.prepare()
			mediaPlayer.start()
		}
		catch (e: java.lang.Exception) {
			Logger.errorWithThrowable(LOG_TAG, e.message, e)
		}
	}

	private fun bindButtons() {
		findViewById<Button>(R.id.immediately_call).setOnClickListener(this)
		findViewById<Button>(R.id.cancel_call_button).setOnClickListener(this)
	}

	/**
	 * Only AUTOMATIC requests audio focus, raises music volume to its maximum, rings and counts
	 * down; both activations vibrate.
	 */
	private fun startCountdown() {
		if(EventActivation.AUTOMATIC == this.activation) {
            this.audioFocusGranted = AndroidHelper.isAudioFocusGained(this.audioManager, this)
			audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
				audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                0
            )
			startRingtone()
			// Example: CountdownTask(10, now) first runs after 1000 ms and then every 1000 ms.
			// About ten runs later, elapsedSeconds reaches 10 and the call is confirmed
			// automatically.
			this.countdownTask = CountdownTask(10, System.currentTimeMillis()).also {
				countdownTimer.scheduleAtFixedRate(it, 1000, 1000)
			}
		}

		this.vibrator.vibrate(this.vibratePattern, 0)
	}

	/**
	 * release() sits in finally so the player is freed even if stop or reset throws.
	 */
	private fun stopMediaPlayer() {
		try {
			if (mediaPlayer.isPlaying)
				mediaPlayer.stop()

			mediaPlayer.reset()
		}
		catch (e: Exception) {
			Logger.errorWithThrowable(LOG_TAG, e.message, e)
		}
		finally {
			mediaPlayer.release()
		}
	}


    private inner class CountdownTask(private val totalSeconds: Long, private val startTime: Long) : java.util.TimerTask() {
        /**
         * Created right after startTime, so this starts at 0 and the first text reads the full 10.
         */
        private var elapsedSeconds: Long = (System.currentTimeMillis() - startTime) / 1000
        private var fired: Boolean = false

        init { updateCountdownText() }

        /**
         * This runs on the Timer thread. Elapsed time comes from the wall clock rather than from
         * counting runs, so late runs cannot drift.
         */
        override fun run() {
            this.elapsedSeconds = (System.currentTimeMillis() - this.startTime) / 1000
            updateCountdownText()

            // Every run past the limit posts again until the timer is cancelled. The fired flag,
            // read and written only on the main thread, and isFinishing make sure
            // finishWithResult(true) runs once.
            if(this.elapsedSeconds >= this.totalSeconds) {
                handler.post {
                    if (!this.fired && !isFinishing) {
                        finishWithResult(true)
                    }
                    this.fired = true
                }
            }
        }

        /**
         * Shows the seconds left: elapsed 3 gives "7". A late run at elapsed 11 gives -1, which is
         * skipped.
         */
        private fun updateCountdownText() {
            handler.post {
                (totalSeconds - this.elapsedSeconds).let {
                    if(it >= 0) {
                        val time = it.toString()
                        val format: String = getString(R.string.accident_detection_automatic_triggered_countdown)
                        timeRemainingTextView.text = String.format(format, time)
                    }
                }
            }
        }
    }

	/**
	 * Callers must put their extras under these exact keys.
	 */
	companion object {
		private const val LOG_TAG = "AccidentProgressActivity"
		private const val EXTRA_NUMBER_TO_CALL = "NumberToCall"
		private const val EXTRA_CALL_WITH_DATA = "CallWithData"
		private const val EXTRA_ACTIVATION = "Activation"
		private const val EXTRA_EVENT_TYPE = "EventType"
	}
}
