/*
 * Tests SystemLocationProvider and SystemLocationRequest against Robolectric's shadow
 * LocationManager. setUp grants fine and coarse location and enables the GPS and network
 * providers, and each test narrows that. Locations are fed with setLastKnownLocation or
 * simulateLocation, and the main looper's clock is moved by hand. A request's locations and errors
 * are gathered in two lists.
 */
package expo.modules.location

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import android.os.SystemClock
import expo.modules.kotlin.exception.CodedException
import expo.modules.location.records.LocationLastKnownOptions
import expo.modules.location.records.LocationOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SystemLocationTest {
  private lateinit var app: Application
  private lateinit var manager: LocationManager
  private val fixes = mutableListOf<Location>()
  /**
   * The list holds null entries too, since the start callback reports null when the request starts
   * without an error.
   */
  private val errors = mutableListOf<CodedException?>()

  @Before
  fun setUp() {
    app = RuntimeEnvironment.getApplication()
    manager = SystemLocationProvider.manager(app)
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    shadowOf(manager).setProviderEnabled(GPS_PROVIDER, true)
    shadowOf(manager).setProviderEnabled(NETWORK_PROVIDER, true)
  }

  /**
   * Builds a location stamped ageMs before now by wall clock, with its elapsed-realtime stamp set
   * to now; accuracy is in metres.
   */
  private fun fix(provider: String, ageMs: Long = 0, accuracy: Float = 10f) = Location(provider).apply {
    time = System.currentTimeMillis() - ageMs
    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    this.accuracy = accuracy
  }

  private fun request(accuracy: Int, oneShot: Boolean): SystemLocationRequest {
    // The start callback shares the errors list, and the looper is idled so that the request's
    // registration has run before the test goes on.
    val request = SystemLocationRequest(app, LocationOptions(accuracy = accuracy), oneShot, { fixes.add(it) }, { errors.add(it) })
    request.start { errors.add(it) }
    idle()
    return request
  }

  /**
   * A zero duration runs only the tasks already due, while a longer one also moves the clock
   * forward.
   */
  private fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

  @Test
  fun enabledProvidersFollowAccuracyAndPermissions() {
    assertEquals(listOf(GPS_PROVIDER, NETWORK_PROVIDER), SystemLocationProvider.enabledProviders(app, 4))
    // Accuracy 4 puts GPS first and accuracy 3 puts network first, and a disabled provider drops
    // out of the list.
    assertEquals(listOf(NETWORK_PROVIDER, GPS_PROVIDER), SystemLocationProvider.enabledProviders(app, 3))
    shadowOf(manager).setProviderEnabled(NETWORK_PROVIDER, false)
    assertEquals(listOf(GPS_PROVIDER), SystemLocationProvider.enabledProviders(app, 3))
    shadowOf(manager).setProviderEnabled(NETWORK_PROVIDER, true)
    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    // Without fine permission GPS is left out even at accuracy 4, and without either permission
    // the list is empty.
    assertEquals(listOf(NETWORK_PROVIDER), SystemLocationProvider.enabledProviders(app, 4))
    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
    assertEquals(emptyList<String>(), SystemLocationProvider.enabledProviders(app, 4))
  }

  @Test
  fun bestLastKnownPicksTheNewestValidFix() {
    val older = fix(GPS_PROVIDER, ageMs = 60_000)
    val newerButInaccurate = fix(NETWORK_PROVIDER, ageMs = 1_000, accuracy = 500f)
    shadowOf(manager).setLastKnownLocation(GPS_PROVIDER, older)
    shadowOf(manager).setLastKnownLocation(NETWORK_PROVIDER, newerButInaccurate)

    assertEquals(newerButInaccurate.time, SystemLocationProvider.bestLastKnown(app, LocationLastKnownOptions())?.time)
    assertEquals(older.time, SystemLocationProvider.bestLastKnown(app, LocationLastKnownOptions(requiredAccuracy = 100.0))?.time)
    // With no limit the newest location wins, which is 1 s old at 500 m. With requiredAccuracy 100
    // that one is skipped and the 60 s old GPS location wins. Adding a maxAge of 30 000 ms rules
    // that out as well, which leaves null.
    assertNull(SystemLocationProvider.bestLastKnown(app, LocationLastKnownOptions(maxAge = 30_000.0, requiredAccuracy = 100.0)))
  }

  @Test
  fun oneShotDeliversOneFixAndStops() {
    request(accuracy = 4, oneShot = true)
    // The only entry is the null from start, so the request began without an error.
    assertEquals(listOf<CodedException?>(null), errors)

    shadowOf(manager).simulateLocation(fix(GPS_PROVIDER))
    idle()

    assertEquals(1, fixes.size)
    // After one location the one-shot request has removed all its listeners, so no second location
    // can arrive.
    assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty())
  }

  @Test
  fun noUsableProviderReportsUnavailable() {
    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    request(accuracy = 4, oneShot = true)
    // The unavailable error is the single entry in errors, and no null start result comes before
    // it.
    assertTrue(errors.single() is LocationUnavailableException)
  }

  @Test
  fun oneShotWithoutFixTimesOutAfterThirtySeconds() {
    request(accuracy = 4, oneShot = true)
    idle(Duration.ofSeconds(29))
    assertEquals(listOf<CodedException?>(null), errors)
    // There is still no error at 29 s; at 30 s the request gives up and removes its listeners.
    idle(Duration.ofSeconds(1))
    assertTrue(errors.last() is CurrentLocationIsUnavailableException)
    assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty())
  }

  @Test
  fun continuousAddsTheSecondaryWhenThePrimaryIsDisabled() {
    request(accuracy = 4, oneShot = false)
    // At accuracy 4 only the primary provider, GPS, is listened to at first.
    assertTrue(shadowOf(manager).getLocationUpdateListeners(NETWORK_PROVIDER).isEmpty())

    // Disabling GPS makes the request start listening on the network provider, whose next location
    // is then delivered.
    shadowOf(manager).setProviderEnabled(GPS_PROVIDER, false)
    idle()
    shadowOf(manager).simulateLocation(fix(NETWORK_PROVIDER))
    idle()

    assertEquals(listOf(NETWORK_PROVIDER), fixes.map { it.provider })
  }
}
