/*
 * Stand-in for Flutter's FlutterEngine: it runs no Dart code and only carries the executor whose
 * messenger joins the native channels to the Dart side.
 */
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
