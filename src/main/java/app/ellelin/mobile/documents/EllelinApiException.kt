package app.ellelin.mobile.documents

import java.io.IOException

/** Respuesta no-2xx de la API; [code] es el status HTTP y el mensaje trae el statusMessage. */
class EllelinApiException(
  val code: Int,
  message: String,
) : IOException(message)
