package app.ellelin.mobile.documents

/** Un archivo o carpeta de Ellelin Files; sha256, contentType y parentId pueden faltar. */
data class EllelinFileItem(
  val id: String,
  val parentId: String?,
  val name: String,
  val isDirectory: Boolean,
  val size: Long,
  val sha256: String?,
  val contentType: String?,
  val created: String,
  val updated: String,
)
