/*
 * Tracks whether the local network and Metro are reachable, and whether the connection guide
 * overlay has been shown or dismissed. The status is worked out from these flags on each call, and
 * losing the local network also clears Metro availability.
 */
package com.synolio.app.a03744e7aca4;

public final class MetroConnectionState {
  private boolean localNetworkAvailable = true;
  private boolean metroAvailable = false;
  private boolean guideOverlayShown = false;
  private boolean guideOverlayDismissed = false;

  public boolean isDisconnected() {
    return getStatus() != MetroConnectionStatus.CONNECTED;
  }

  /**
   * A local outage takes priority, so when both flags are false the result is LOCAL_OFFLINE, not
   * METRO_UNREACHABLE.
   */
  public MetroConnectionStatus getStatus() {
    if (!localNetworkAvailable) {
      return MetroConnectionStatus.LOCAL_OFFLINE;
    }
    return metroAvailable
        ? MetroConnectionStatus.CONNECTED
        : MetroConnectionStatus.METRO_UNREACHABLE;
  }

  /**
   * The overlay appears at most once, because nothing here resets the shown or dismissed flags.
   */
  public boolean shouldShowGuideOverlay() {
    return isDisconnected() && !guideOverlayShown && !guideOverlayDismissed;
  }

  public void markGuideOverlayShown() {
    guideOverlayShown = true;
  }

  public void dismissGuideOverlay() {
    guideOverlayDismissed = true;
  }

  public void markLocalNetworkAvailable(boolean available) {
    localNetworkAvailable = available;
    if (!available) {
      metroAvailable = false;
    }
  }

  public void markLoading() {
    metroAvailable = false;
  }

  public void markUnavailable() {
    metroAvailable = false;
  }

  public void markStatusSucceeded() {
    metroAvailable = true;
  }

  /**
   * Earlier failures keep the current value: attempt 2 of 3 leaves a connected state connected,
   * while attempt 3 of 3 clears it.
   */
  public void markStatusFailed(int attempt, int maxAttempts) {
    if (attempt >= maxAttempts) {
      metroAvailable = false;
    }
  }
}
