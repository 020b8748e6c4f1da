/*
 * The three connection states that MetroConnectionState.getStatus works out from its flags.
 */
package com.synolio.app.a03744e7aca4;

public enum MetroConnectionStatus {
  CONNECTED,
  METRO_UNREACHABLE,
  LOCAL_OFFLINE,
}
