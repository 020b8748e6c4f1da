/*
 * Builds a Metro status URL from a bundle URL. It returns null rather than throwing for blank,
 * relative, non-HTTP or malformed input.
 */
package com.synolio.app.a03744e7aca4;

import java.net.URI;
import java.net.URISyntaxException;

public final class MetroStatusUrlBuilder {
  private MetroStatusUrlBuilder() {}

  public static String fromBundleUrl(String bundleUrl) {
    if (bundleUrl == null || bundleUrl.trim().isEmpty()) {
      return null;
    }

    try {
      URI uri = new URI(bundleUrl);
      String scheme = uri.getScheme();
      String authority = uri.getAuthority();
      if (scheme == null || authority == null) {
        return null;
      }
      if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
        return null;
      }
      return new URI(scheme, authority, "/status", null, null).toString();
    } catch (URISyntaxException | IllegalArgumentException e) {
      return null;
    }
  }
}
