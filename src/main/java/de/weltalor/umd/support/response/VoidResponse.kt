package de.weltalor.umd.support.response

/**
 * Response that contains only the result status.
 */
class VoidResponse : BaseResponse()
