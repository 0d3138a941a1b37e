package de.weltalor.umd.core

import android.content.Context
import de.weltalor.umd.f.b.a.account.AccountRequestSender
import de.weltalor.umd.f.b.a.account.AccountRequester
import de.weltalor.umd.core.bluetooth.BluetoothCoreService
import de.weltalor.umd.core.bluetooth.BluetoothScanner
import de.weltalor.umd.network.NetworkCoreService
import de.weltalor.umd.core.network.NetworkService
import de.weltalor.umd.notification.NotificationDelegate
import de.weltalor.umd.core.notification.NotificationService
import de.weltalor.umd.core.permission.PermissionCheck
import de.weltalor.umd.permission.PermissionChecker
import de.weltalor.umd.repository.AppDataSource
import de.weltalor.umd.repository.AppRepository
import de.weltalor.umd.f.b.a.testcall.PhoneInfo
import de.weltalor.umd.f.b.a.testcall.PhoneInfoProvider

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
     * Reading network or data before initialize() throws UninitializedPropertyAccessException.
     */
    lateinit var network: NetworkService
    lateinit var data: AppDataSource
    /**
     * Created when the object is first accessed, independent of initialize().
     */
    private val settingsService: AccountRequester = AccountRequestSender()
    private val storageService: PhoneInfo = PhoneInfoProvider()
    private val locationService: PermissionCheck? = PermissionChecker()
    private val deviceService: NotificationService? = NotificationDelegate()
    private val bluetoothService: BluetoothCoreService? = BluetoothScanner()

    fun getBluetoothService(): BluetoothCoreService? {
        return bluetoothService
    }

    fun getDeviceService(): NotificationService? {
        return deviceService
    }

    fun getSettingsService(): AccountRequester? {
        return settingsService
    }

    fun getStorageService(): PhoneInfo? {
        return storageService
    }

    fun getLocationService(): PermissionCheck? {
        return locationService
    }

    /**
     * Must run with a Context before network or data is read; calling it again replaces both and
     * repeats setInitialValue(1L).
     */
    fun initialize(context: Context) {
        network = NetworkCoreService(context)
        val repository = AppRepository(context)
        data = repository
        repository.settings.setInitialValue(1L)
    }
}
