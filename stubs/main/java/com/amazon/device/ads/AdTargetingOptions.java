// Stand-in for the Amazon Mobile Ads SDK: no ad network here; targeting options carry nothing.
package com.amazon.device.ads;

public class AdTargetingOptions {
}
