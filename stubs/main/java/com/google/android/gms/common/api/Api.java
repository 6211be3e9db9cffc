// Stand-in for Google Play services: names an API added to a GoogleApiClient (only a label here).
package com.google.android.gms.common.api;

public class Api {
	private final String name;

	public Api(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
