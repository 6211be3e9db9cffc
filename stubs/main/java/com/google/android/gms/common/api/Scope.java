// Stand-in for Google Play services: names a scope added to a GoogleApiClient (only a label here).
package com.google.android.gms.common.api;

public class Scope {
	private final String name;

	public Scope(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
