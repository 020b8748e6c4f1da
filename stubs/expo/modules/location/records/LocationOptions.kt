// Stand-ins for expo-location's option records, which are served only as sources that need React
// Native: the fields that the system location files and LocationHelpers read.
package expo.modules.location.records

/**
 * Plain data records whose null fields LocationHelpers either fills with defaults or skips.
 */
data class LocationOptions(
  /** 1 (lowest) to 6 (best for navigation); 4 and above prefer GPS. */
  val accuracy: Int = 3,
  /** Minimum distance between updates, in metres. */
  val distanceInterval: Double? = null,
  /** Minimum time between updates, in milliseconds. */
  val timeInterval: Long? = null
)

data class LocationLastKnownOptions(
  /** Oldest fix accepted, in milliseconds. */
  val maxAge: Double? = null,
  /** Worst accuracy radius accepted, in metres. */
  val requiredAccuracy: Double? = null
)
