/*
 * Starts the app as its hosts do: Robolectric plays Android and launches MainActivity from its
 * launcher intent (with -Dlaunch=URI as its data), and this class plays Dart, sending each call
 * of the file named by -Dcalls, one a line: <channel> <method> [<JSON object of arguments>].
 * After each call it does what Android does and Robolectric only records: it idles the main
 * looper and runs the services that were started, one instance per service. It prints each reply
 * and every call the native side sent to Dart since the call before.
 */
package com.dalvivia.adhdflow

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Looper

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        System.getProperty("launch")?.let { launch.data = Uri.parse(it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        var seen = messenger.sentToDart.size
        for (line in File(System.getProperty("calls")!!).readLines()) {
            if (line.isBlank() || line.startsWith("#")) continue
            val parts = line.trim().split(Regex("\\s+"), limit = 3)
            println("> ${parts[0]} ${parts[1]}")
            val args = parts.getOrNull(2)?.let { fromJson(JSONObject(it)) }
            println("  " + Host.call(activity, parts[0], parts[1], args))
            Host.settle()
            for ((channel, call) in messenger.sentToDart.drop(seen)) {
                println("  to Dart on $channel: ${call.method} ${show(call.arguments)}")
            }
            seen = messenger.sentToDart.size
        }
        Host.reset()
    }

    /** JSON as Flutter's codec delivers it: numbers as Int or Long by size, bytes as a ByteArray. */
    private fun fromJson(value: Any?, key: String = ""): Any? = when {
        value is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it), it) }
        value is JSONArray && key == "bytes" -> ByteArray(value.length()) { value.getInt(it).toByte() }
        value is JSONArray -> List(value.length()) { fromJson(value.get(it)) }
        value == JSONObject.NULL -> null
        else -> value
    }
}

fun show(value: Any?): String = if (value is ByteArray) value.contentToString() else value.toString()

/** A reply as Dart sees it, which may come later: success with its value, error with its code, or notImplemented. */
class Reply : MethodChannel.Result {
    var kind = "no reply yet"
        private set
    var value: Any? = null
        private set

    override fun success(result: Any?) { kind = "success"; value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { kind = "error"; value = errorCode }
    override fun notImplemented() { kind = "notImplemented" }
    override fun toString() = when (kind) {
        "success" -> "success: " + show(value)
        "error" -> "error $value"
        else -> kind
    }
}

/** What Android does and Robolectric only records, shared by the start and the tests. */
object Host {
    private val services = LinkedHashMap<Class<*>, ServiceController<out Service>>()
    private var startId = 0

    /** Sends one Dart call on a channel of MainActivity's and returns its reply. */
    fun call(activity: MainActivity, channel: String, method: String, args: Any? = null): Reply =
        Reply().also { activity.flutterEngine!!.dartExecutor.binaryMessenger.sendToNative(channel, MethodCall(method, args), it) }

    /** Idles the main looper and runs every started service until nothing more is started. */
    fun settle() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // A service that stopped itself is destroyed; a later start creates a new one.
            services.values.removeIf { service -> shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() } }
            val intent: Intent = app.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            val controller = services.getOrPut(type) { Robolectric.buildService(type, intent).create() }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** Destroys the running services, as Android does when the app's process ends. */
    fun reset() {
        services.values.forEach { it.destroy() }
        services.clear()
    }
}
