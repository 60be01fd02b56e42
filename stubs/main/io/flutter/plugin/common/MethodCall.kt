// Stand-in for the Flutter embedding (not served): a method call on a channel.
package io.flutter.plugin.common

/**
 * Lacks Flutter's argument and hasArgument helpers.
 */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)
