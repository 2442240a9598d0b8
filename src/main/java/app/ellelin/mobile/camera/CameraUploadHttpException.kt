package app.ellelin.mobile.camera

/**
 * Thrown by CameraUploadApi when the backend returns a non-2xx
 * response. Carries both the HTTP status code and the raw response body.
 */
class CameraUploadHttpException(
    val status: Int,
    val body: String,
) : Exception("HTTP $status: $body")
