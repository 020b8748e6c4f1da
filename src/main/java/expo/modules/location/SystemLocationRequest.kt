/*
 * Runs one location session on the main looper. start registers the first provider from
 * enabledProviders and falls back to the second if the first fails, is disabled or stays quiet too
 * long. One-shot requests give up after 30 seconds without a fix. Registration, timers and removal
 * are all posted to the main Handler, so the registered set and the listener are only touched on
 * that thread. stop may be called from any thread and sets the volatile flag at once.
 */
package expo.modules.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import expo.modules.kotlin.exception.CodedException
import expo.modules.location.records.LocationOptions

internal class SystemLocationRequest(
  private val context: Context,
  private val options: LocationOptions,
  private val oneShot: Boolean,
  private val onLocation: (Location) -> Unit,
  private val onUnavailable: (CodedException) -> Unit
) {
  private val manager = SystemLocationProvider.manager(context)
  private val handler = Handler(Looper.getMainLooper())
  private val providers = SystemLocationProvider.enabledProviders(context, options.accuracy)
  private val registered = linkedSetOf<String>()
  private val startedAt = SystemClock.elapsedRealtimeNanos()
  @Volatile
  private var stopped = false
  private var received = false

  private val listener = object : LocationListener {
    override fun onLocationChanged(location: Location) {
      // Fixes older than startedAt are dropped, so a cached fix delivered at registration is not
      // reported as current.
      if (stopped || location.elapsedRealtimeNanos < startedAt) {
        return
      }
      received = true
      onLocation(location)
      if (oneShot) {
        stop()
      } else if (providers.size > 1 && providers[1] !in registered) {
        handler.removeCallbacks(fallback)
        handler.postDelayed(fallback, 10_000)
      }
    }

    override fun onProviderDisabled(provider: String) {
      // Only the primary provider being disabled triggers the fallback.
      if (stopped || provider != providers.firstOrNull()) {
        return
      }
      registerSecondary()
    }
  }

  private val fallback = Runnable {
    if (!stopped) {
      registerSecondary()
    }
  }

  private val timeout = Runnable {
    if (stopped || received) {
      return@Runnable
    }
    stop()
    onUnavailable(CurrentLocationIsUnavailableException())
  }

  fun start(onStarted: (CodedException?) -> Unit) {
    handler.post {
      if (stopped) {
        onStarted(LocationRequestCancelledException())
        return@post
      }
      if (providers.isEmpty()) {
        stopped = true
        onStarted(LocationUnavailableException())
        return@post
      }

      // If the primary cannot be registered, the secondary is tried. The primary's error is
      // reported only when neither provider registers.
      val primaryError = register(providers[0])
      if (registered.isEmpty() && providers.size > 1) {
        registerSecondary()
      }
      if (registered.isEmpty()) {
        stopped = true
        onStarted(primaryError ?: LocationUnavailableException())
        return@post
      }

      onStarted(null)
      if (providers.size > 1 && providers[1] !in registered) {
        // The fallback waits 15 seconds for a one-shot request and 10 seconds otherwise, and is
        // scheduled only if the secondary is not yet registered.
        handler.postDelayed(fallback, if (oneShot) 15_000 else 10_000)
      }
      if (oneShot) {
        handler.postDelayed(timeout, 30_000)
      }
    }
  }

  private fun registerSecondary() {
    if (providers.size > 1 && providers[1] !in registered) {
      register(providers[1])
    }
  }

  private fun register(provider: String): CodedException? {
    val params = LocationHelpers.locationParams(options)
    return try {
      manager.requestLocationUpdates(
        provider,
        if (oneShot) 0 else params.interval,
        if (oneShot) 0f else params.distance,
        listener,
        Looper.getMainLooper()
      )
      registered.add(provider)
      null
    } catch (error: SecurityException) {
      LocationRequestRejectedException(error)
    } catch (error: IllegalArgumentException) {
      LocationRequestRejectedException(error)
    }
  }

  fun stop() {
    stopped = true
    handler.removeCallbacks(fallback)
    handler.removeCallbacks(timeout)
    // Removal is posted to run on the main thread after any queued registration. Meanwhile the
    // stopped flag already makes the listener ignore new fixes.
    handler.post {
      manager.removeUpdates(listener)
      registered.clear()
    }
  }
}
