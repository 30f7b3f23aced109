// Stand-in for the Flutter engine's BinaryMessenger: keeps the handler set for each channel name,
// so that a host delivers a call to it as the engine would.
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
}
