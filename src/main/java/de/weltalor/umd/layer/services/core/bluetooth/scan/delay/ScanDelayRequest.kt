package de.weltalor.umd.layer.services.core.bluetooth.scan.delay

import android.os.Bundle
import java.io.Serializable

/**
 * Transport class for scan delay requests.
 * Takes the type, and yields the delay from it.
 */
class ScanDelayRequest private constructor(val delayMillis: Int, val delayType: BluetoothScanDelayType) : Serializable {

    /**
     * The constructor is private, so requests come only from this factory and each delay always
     * matches its type.
     */
    companion object BundleFactory {
        /**
         * The delay of each request type is defined here.
         *
         * @param type Type of delay request
         * @return Bundle holding the request under "scanDelayRequest"
         */
        fun toBundle(type: BluetoothScanDelayType): Bundle {
            // Whoever reads the bundle must use the same "scanDelayRequest" key. The class is
            // Serializable so that putSerializable can store it.
            val bundle = Bundle()
            when (type) {
                BluetoothScanDelayType.PARALLEL_RUNNING_APPLICATION -> {
                    // 5 * 60 * 1000 = 300,000 ms, which is five minutes.
                    val delay = ScanDelayRequest(
                        5 * 60 * 1000,
                        type
                    )
                    bundle.putSerializable("scanDelayRequest", delay)
                }
                BluetoothScanDelayType.FIRST_GUEST_CONNECT_DENIED -> {
                    // 10,000 ms, which is ten seconds.
                    val delay = ScanDelayRequest(
                        10_000,
                        type
                    )
                    bundle.putSerializable("scanDelayRequest", delay)
                }
                BluetoothScanDelayType.INVALID_SENSOR_RETURN_CODE -> {
                    // 15,000 ms, which is fifteen seconds.
                    val delay = ScanDelayRequest(
                        15_000,
                        type
                    )
                    bundle.putSerializable("scanDelayRequest", delay)
                }
            }
            return bundle
        }
    }
}
