/*
 * Stand-in for the Flutter embedding's FlutterActivity (Flutter is a host program that no registry
 * here serves). As in the real host, onCreate creates the engine and hands it to
 * configureFlutterEngine before the subclass's own onCreate code continues, and the activity keeps
 * the engine, through which the Dart side (the start example and the tests) reaches the channels.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle

import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    /** The real host registers its generated plugins here; this stand-in has none. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
