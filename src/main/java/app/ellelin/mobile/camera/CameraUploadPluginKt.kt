@file:JvmName("CameraUploadPluginKt")

package app.ellelin.mobile.camera

/**
 * This TAG is file-private, so it does not clash with CameraUploadApi's TAG.
 */
private const val TAG = "CameraUploadPlugin"
