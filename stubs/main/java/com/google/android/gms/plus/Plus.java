// Stand-in for Google+ in Google Play services: the API and scope labels a client adds, and the
// signed-in player as a Person (picture URL from the system property games.picture, may be null).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public class Plus {
	public static final Api API = new Api("Plus.API");
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("plus.login");

	public static class PeopleApi {
		/** The client's signed-in player, or null when not connected. */
		public static Person getCurrentPerson(GoogleApiClient client) {
			String name = client.getPlayerName();
			if (name == null)
				return null;
			return new Person(name, System.getProperty("games.picture"));
		}
	}
}
