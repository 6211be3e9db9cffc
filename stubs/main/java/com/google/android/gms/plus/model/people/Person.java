// Stand-in for Google+ in Google Play services: a player's display name and picture URL.
package com.google.android.gms.plus.model.people;

public class Person {

	public static class Image {
		private final String url;

		public Image(String url) {
			this.url = url;
		}

		/** May be null: no picture. */
		public String getUrl() {
			return url;
		}
	}

	private final String displayName;
	private final Image image;

	public Person(String displayName, String imageUrl) {
		this.displayName = displayName;
		this.image = new Image(imageUrl);
	}

	public String getDisplayName() {
		return displayName;
	}

	public Image getImage() {
		return image;
	}
}
