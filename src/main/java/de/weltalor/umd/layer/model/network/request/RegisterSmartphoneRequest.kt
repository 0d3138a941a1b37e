package de.weltalor.umd.layer.model.network.request

import com.google.gson.annotations.SerializedName

import de.weltalor.umd.core.ServiceLocator

/**
 * Class which defines the attributes of the register smartphone request.
 *
 * @property deviceManufacturerID ID of the smartphone's manufacturer
 * @property deviceModelID Constant which identifies the smartphone's model
 * @property smartphoneManufacturer Manufacturer of the smartphone
 * @property smartphoneModel Model of the smartphone
 * @property mobileNumber Mobile number of the smartphone
 * @property deviceId ID of the device
 * @property osVersion Version of the operating system
 * @property appVersion Version of the mobile application
 * @property appInsuranceID Insurance company (VU) associated with the mobile application
 * @property pushReference Push reference of the smartphone
 * @property areUseTermsAcceptedByUser Flag which indicates the acceptance of the use terms
 * @property areDataSecurityTermsAcceptedByUser Flag which indicates the acceptance of the data security terms
 * @property accountID ID of the registered smartphone
 */
class RegisterSmartphoneRequest (@SerializedName("accountID") private val accountID : String,
                                 @SerializedName("activationCode") private val activationCode: String,
                                 @SerializedName("deviceManufacturerID") private val deviceManufacturerID: Int = ServiceLocator.data.getDeviceManufacturerId(),
                                 @SerializedName("deviceModelID") private val deviceModelID: Int = ServiceLocator.data.getDeviceModelId(),
                                 @SerializedName("smartphoneManufacturer") private val smartphoneManufacturer: String = ServiceLocator.data.getSmartphoneManufacturer(),
                                 @SerializedName("smartphoneModel") private val smartphoneModel: String = ServiceLocator.data.getSmartphoneModel(),
                                 @SerializedName("mobileNumber") private val mobileNumber: String,
                                 @SerializedName("appDeviceID") private val deviceId: String = ServiceLocator.data.getAppDeviceId(),
                                 @SerializedName("osVersion") private val osVersion: String = ServiceLocator.data.getOsVersion(),
                                 @SerializedName("appVersion") private val appVersion: String = ServiceLocator.data.getAppVersion(),
                                 @SerializedName("appInsuranceID") private val appInsuranceID : Int = ServiceLocator.data.getAppInsuranceId(),
                                 @SerializedName("pushReference") private val pushReference: String = ServiceLocator.data.getPushReference(),
                                 @SerializedName("areUseTermsAcceptedByUser") private val areUseTermsAcceptedByUser : Boolean = true,
                                 @SerializedName("areDataSecurityTermsAcceptedByUser") private val areDataSecurityTermsAcceptedByUser: Boolean = true)
    : BaseRequest(RequestType.REGISTER_SMARTPHONE)
