// Stand-in for the ad service's Ad interface (no ad network here): only what HelpOutJewels calls.
package com.google.ads;

public interface Ad {
	public void loadAd(AdRequest request);
}
