/*
 * Stand-in for Flutter's MethodCall: a method name and its arguments, a map for keyed arguments.
 */
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /** The value under [key] in the argument map, or null without a map or key. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
