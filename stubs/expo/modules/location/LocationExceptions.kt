// Stand-ins for expo-location's exceptions, which are served only as sources that need React
// Native and Google Play services: the ones that SystemLocationRequest reports.
package expo.modules.location

import expo.modules.kotlin.exception.CodedException

/**
 * Each exception has a fixed message, and the rejected one adds its cause's message.
 */
class CurrentLocationIsUnavailableException :
  CodedException("Current location is unavailable. Make sure that location services are enabled")

class LocationRequestCancelledException :
  CodedException("Location request has been cancelled")

class LocationUnavailableException :
  CodedException("Location provider is unavailable. Make sure that location services are enabled")

class LocationRequestRejectedException(cause: Throwable) :
  CodedException("Location request has been rejected: ${cause.message}", cause)
