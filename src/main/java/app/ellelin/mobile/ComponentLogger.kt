package app.ellelin.mobile

/**
 * Logger bound to one component (auth, chat, camera, …), handed out by [OtlpLogger.forTag].
 *
 * Every record goes through [OtlpLogger] with the component as its `component` attribute.
 */
class ComponentLogger(private val component: String) {

    fun info(message: String, attrs: Map<String, String> = emptyMap()) =
        OtlpLogger.info(message, withComponent(attrs))

    fun warn(message: String, attrs: Map<String, String> = emptyMap()) =
        OtlpLogger.warn(message, withComponent(attrs))

    fun error(message: String, attrs: Map<String, String> = emptyMap()) =
        OtlpLogger.error(message, withComponent(attrs))

    fun error(message: String, throwable: Throwable) =
        OtlpLogger.error(message, throwable, withComponent(emptyMap()))

    private fun withComponent(attrs: Map<String, String>) = attrs + ("component" to component)
}
