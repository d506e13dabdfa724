package com.elvalia.crossstitch.ad;

/**
 * Wraps an optional AdUnit. Every getter returns 0 or null when no unit is set.
 */
public class AdInfo {

  private AdUnit ad;

  public AdInfo() {
  }

  public AdInfo(AdUnit ad) {
    this.ad = ad;
  }

  public AdUnit getAd() {
    return ad;
  }

  /**
   * countryCode is ignored, and the priority comes from the ad unit alone.
   */
  public int getPriority(String countryCode) {
    return ad != null ? ad.getPriority() : 0;
  }

  public String getAdId() {
    return ad != null ? ad.getAdId() : null;
  }

  public String getAdName() {
    return ad != null ? ad.getAdName() : null;
  }
}
