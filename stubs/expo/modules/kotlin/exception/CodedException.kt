// Stand-in for expo-modules-core's CodedException, which is served only as sources that need
// React Native: just what the system location files use.
package expo.modules.kotlin.exception

/**
 * Passes only a message and an optional cause to Exception.
 */
open class CodedException(message: String?, cause: Throwable? = null) : Exception(message, cause)
