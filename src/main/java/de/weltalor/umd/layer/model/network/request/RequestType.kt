package de.weltalor.umd.layer.model.network.request

/**
 * Kind of a backend request. It is kept with each request (not serialized) so that an error can
 * be turned into the text that fits the request which failed.
 */
enum class RequestType {
    REGISTER_SMARTPHONE,
    SEND_CAR_LICENSE_PLATE,
    SEND_FUNCTION_TEST_EMERGENCY_MESSAGE,
    SEND_EMERGENCY_MESSAGE,
    GET_PUSH_MESSAGES,
    UPDATE_PUSH_REFERENCE,
    REGISTER_SENSOR,
    RETRIEVE_GUEST_ACCOUNTS,
    DELETE_GUEST_ACCOUNT,
    CREATE_GUEST_ACCOUNT
}
