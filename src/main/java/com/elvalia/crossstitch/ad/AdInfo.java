/*
 * Wraps an optional AdUnit and exposes its image, title and description, giving 0 or null when no
 * unit is set; getImage ignores countryCode.
 */
package com.elvalia.crossstitch.ad;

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

  public int getImage(String countryCode) {
    return ad != null ? ad.getImage() : 0;
  }

  public String getTitle() {
    return ad != null ? ad.getTitle() : null;
  }

  public String getDescription() {
    return ad != null ? ad.getDescription() : null;
  }
}
