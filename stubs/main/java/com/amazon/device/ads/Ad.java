// Stand-in for the Amazon Mobile Ads SDK: no ad network here; an ad as the listener callbacks see it.
package com.amazon.device.ads;

public interface Ad {
}
