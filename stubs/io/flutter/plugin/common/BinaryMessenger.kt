/*
 * Stand-in for Flutter's BinaryMessenger, with no codec or threads: calls pass as objects and are
 * answered at once. It keeps each channel's native handler, so that the Dart side can send a call
 * on a channel by its name (sendToNative) and receive the reply. What native code sends to Dart is
 * kept in sentToDart and answered by the handler the Dart side set for that channel in
 * dartHandlers, or, with none, with notImplemented as a Dart side without a handler answers.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    private val nativeHandlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Every call native code sent to Dart, oldest first, with its channel's name. */
    val sentToDart = ArrayList<Pair<String, MethodCall>>()

    /** The Dart side's handlers by channel name. */
    val dartHandlers = HashMap<String, MethodChannel.MethodCallHandler>()

    internal fun setNativeHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) nativeHandlers.remove(channel) else nativeHandlers[channel] = handler
    }

    internal fun sendToDart(channel: String, call: MethodCall, result: MethodChannel.Result?) {
        sentToDart.add(channel to call)
        val reply = result ?: object : MethodChannel.Result {
            override fun success(result: Any?) = Unit
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = Unit
            override fun notImplemented() = Unit
        }
        val handler = dartHandlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(call, reply)
    }

    /** Dart calls native: a channel without a handler answers notImplemented. */
    fun sendToNative(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = nativeHandlers[channel]
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
    }
}
