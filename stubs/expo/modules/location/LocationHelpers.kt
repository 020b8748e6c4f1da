// Stand-in for expo-location's LocationHelpers, which is served only as sources that need React
// Native and Google Play services: the two helpers that the system location files call.
package expo.modules.location

import android.location.Location
import expo.modules.location.records.LocationLastKnownOptions
import expo.modules.location.records.LocationOptions

/**
 * Checks a cached fix against age and accuracy limits, and turns options into an update interval
 * and distance.
 */
class LocationParams(val interval: Long, val distance: Float)

object LocationHelpers {
  private const val DEFAULT_INTERVAL_MS = 5_000L

  fun isLocationValid(location: Location, options: LocationLastKnownOptions): Boolean {
    val maxAge = options.maxAge
    if (maxAge != null && System.currentTimeMillis() - location.time > maxAge) {
      return false
    }
    val requiredAccuracy = options.requiredAccuracy
    return requiredAccuracy == null || (location.hasAccuracy() && location.accuracy <= requiredAccuracy)
  }

  fun locationParams(options: LocationOptions): LocationParams {
    return LocationParams(
      options.timeInterval ?: DEFAULT_INTERVAL_MS,
      options.distanceInterval?.toFloat() ?: 0f
    )
  }
}
