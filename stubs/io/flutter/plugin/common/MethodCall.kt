// Stand-in for Flutter's MethodCall, whose embedding no registry here serves: the members this app calls.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)
