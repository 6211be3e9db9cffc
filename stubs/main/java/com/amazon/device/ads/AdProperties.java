// Stand-in for the Amazon Mobile Ads SDK: no ad network here; properties of a loaded ad (none ever loads).
package com.amazon.device.ads;

public class AdProperties {
}
