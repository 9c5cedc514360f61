/*
 * Stand-in for Flutter's MethodChannel: a named channel on a messenger, which carries native
 * handlers for Dart's calls and native calls to Dart.
 */
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setNativeHandler(name, handler)
    }

    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        messenger.sendToDart(name, MethodCall(method, arguments), callback)
    }
}
