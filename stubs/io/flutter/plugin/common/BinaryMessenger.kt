// Stand-in for Flutter's BinaryMessenger: it hands calls to the channels' handlers in process, with no
// codec and no Dart VM. send() plays the Dart side.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Sends [call] on [channel]; a channel with no handler answers notImplemented, as Flutter does. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, reply) ?: reply.notImplemented()
    }
}
