/*
 * Holds the app's shared services in one process-wide Kotlin object, so repositories and view
 * models can reach them without having them passed in. The platform helpers are chosen by the
 * running API level. They are built in declaration order when the object is first touched. The
 * other services are fixed implementations. The network service and the data source need a
 * Context, so they stay unset until initialize runs, and reading either of them earlier throws.
 */
package de.weltalor.umd.core

import android.content.Context
import android.os.Build
import de.weltalor.umd.f.b.b.d.permission.PermissionHelper
import de.weltalor.umd.f.b.b.e.phone.PhoneInfoProvider as PhoneOsService
import de.weltalor.umd.layer.services.os.notifications.NotificationHelper
import de.weltalor.umd.layer.services.os.notifications.channels.ChannelNotifier
import de.weltalor.umd.layer.services.os.notifications.legacy.LegacyNotifier
import de.weltalor.umd.permission.api23.PermissionCheckApi23
import de.weltalor.umd.permission.legacy.PermissionCheckLegacy
import de.weltalor.umd.phone.api18.PhoneOSServiceApi18
import de.weltalor.umd.phone.api26.PhoneOSServiceApi26
import de.weltalor.umd.phone.api29.PhoneOSServiceApi29
import de.weltalor.umd.f.b.a.account.AccountRequestSender
import de.weltalor.umd.f.b.a.account.AccountRequester
import de.weltalor.umd.core.bluetooth.BluetoothCoreService
import de.weltalor.umd.core.bluetooth.BluetoothScanner
import de.weltalor.umd.network.NetworkCoreService
import de.weltalor.umd.core.network.NetworkService
import de.weltalor.umd.notification.NotificationDelegate
import de.weltalor.umd.notification.NotificationApi
import de.weltalor.umd.permission.PermissionApi
import de.weltalor.umd.permission.PermissionChecker
import de.weltalor.umd.repository.AppDataSource
import de.weltalor.umd.repository.AppRepository
import de.weltalor.umd.framework.core.business.testcall.PhoneInfo
import de.weltalor.umd.framework.core.business.testcall.PhoneInfoProvider

/**
 * The ServiceLocator provides access to various utility classes to other objects that need to gain access to these
 * services, for example repositories and view models.
 *
 *
 * The class can be accessed from anywhere in the application.
 *
 */
object ServiceLocator {
    /**
     * Set by initialize; reading it before that throws UninitializedPropertyAccessException.
     */
    lateinit var network: NetworkService
    lateinit var data: AppDataSource
    /**
     * Platform services for the running API level. They are declared first, because the services
     * below read them while they are created.
     */
    val permissionHelper: PermissionHelper =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PermissionCheckApi23() else PermissionCheckLegacy()
    /**
     * Uses the channel-based notifier from API 26 (O) up and the legacy notifier below that.
     */
    val notificationService: NotificationHelper =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ChannelNotifier() else LegacyNotifier()
    /**
     * The checks run from the highest level down and the first match wins: on API 28 the Q check
     * fails, so the O branch picks PhoneOSServiceApi26.
     */
    val phoneService: PhoneOsService = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> PhoneOSServiceApi29()
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> PhoneOSServiceApi26()
        else -> PhoneOSServiceApi18()
    }

    val settingsService: AccountRequester = AccountRequestSender()
    val storageService: PhoneInfo = PhoneInfoProvider()
    val locationService: PermissionApi = PermissionChecker()
    val deviceService: NotificationApi = NotificationDelegate()
    val bluetoothService: BluetoothCoreService = BluetoothScanner()

    /**
     * Must run before network or data is read; calling it a second time replaces both with new
     * instances.
     */
    fun initialize(context: Context) {
        network = NetworkCoreService(context)
        val repository = AppRepository(context)
        data = repository
        // Passes 1 to the new repository's app start counter as its initial value.
        repository.appStartCounter.setInitialValue(1L)
    }
}
