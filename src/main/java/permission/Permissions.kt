package permission

/**
 * Names the runtime permissions a method needs. A marker: no aspect acts on it.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Permissions(vararg val value: String)
