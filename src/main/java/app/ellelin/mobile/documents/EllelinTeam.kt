package app.ellelin.mobile.documents

/** Un equipo (personal o compartido). */
data class EllelinTeam(
  val id: String,
  val name: String,
  val isPersonal: Boolean,
)
