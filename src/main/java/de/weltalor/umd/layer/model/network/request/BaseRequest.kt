package de.weltalor.umd.layer.model.network.request

/**
 * This base class defines the basic properties of all request.
 *
 * @property requestType Type of the request (not serialized)
 */
abstract class BaseRequest(@Transient val requestType: RequestType)
