/*
 * Decides which location providers may be used, given granted permissions and device state, and
 * picks the newest acceptable cached fix. enabledProviders orders GPS and network by the accuracy
 * level and drops any provider that lacks permission or is disabled. bestLastKnown reads each
 * permitted provider's last fix, keeps the ones LocationHelpers accepts for the options, and
 * returns the one with the latest time.
 */
package expo.modules.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import expo.modules.location.records.LocationLastKnownOptions

internal object SystemLocationProvider {
  fun manager(context: Context): LocationManager {
    return context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
  }

  fun enabledProviders(context: Context, accuracy: Int): List<String> {
    val manager = manager(context)
    val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    // High accuracy and above prefers GPS first
    val providerOrder = if (accuracy >= 4) {
      listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    } else {
      listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
    }

    return providerOrder.filter { provider ->
      val permitted = if (provider == LocationManager.GPS_PROVIDER) fine else coarse || fine
      permitted && try {
        manager.isProviderEnabled(provider)
      } catch (_: IllegalArgumentException) {
        false
      }
    }
  }

  fun bestLastKnown(context: Context, options: LocationLastKnownOptions): Location? {
    val manager = manager(context)
    val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
      .mapNotNull { provider ->
        if ((provider == LocationManager.GPS_PROVIDER && !fine) || (provider == LocationManager.NETWORK_PROVIDER && !fine && !coarse)) {
          return@mapNotNull null
        }
        try {
          @Suppress("DEPRECATION")
          manager.getLastKnownLocation(provider)
        } catch (_: SecurityException) {
          null
        } catch (_: IllegalArgumentException) {
          null
        }
      }
      .filter { LocationHelpers.isLocationValid(it, options) }
      .maxByOrNull { it.time }
  }
}
