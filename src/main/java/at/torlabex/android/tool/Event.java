/*
 * Value objects that each carry one thing: a new location, a selected tab index, the tab whose
 * settings changed, or the searched word. The filter, top-products and sorting events all take
 * their tab from SettingsChangeEvent. Code that handles the base type can read the tab from any of
 * them, and the subclass tells which setting changed.
 */
package at.torlabex.android.tool;

import at.torlabex.android.model.Word;

import com.google.android.gms.maps.model.LatLng;

public class Event {

	public static class LocationChangeEvent {

		private LatLng location;

		public LocationChangeEvent(LatLng location) {
			this.location = location;
		}

		public LatLng getLocation() {
			return location;
		}
	}

	public static class TabChangeEvent {

		private int selectedTab;

		public TabChangeEvent(int selectedTab) {
			this.selectedTab = selectedTab;
		}

		public int getSelectedTab() {
			return selectedTab;
		}
	}

	public static class SettingsChangeEvent {

		/**
		 * Set only in the constructor. It is protected so the three settings subclasses share it.
		 */
		protected int tab;

		public SettingsChangeEvent(int whichTab) {
			tab = whichTab;
		}

		public int getTab() {
			return tab;
		}

	}

	public static class FilterChangeEvent extends SettingsChangeEvent {

		public FilterChangeEvent(int whichTab) {
			super(whichTab);
		}

	}

	public static class TopProductsChangeEvent extends SettingsChangeEvent {

		public TopProductsChangeEvent(int whichTab) {
			super(whichTab);
		}

	}

	public static class SortingChangeEvent extends SettingsChangeEvent {

		public SortingChangeEvent(int whichTab) {
			super(whichTab);
		}

	}

	public static class SearchEvent {

		Word word;

		public SearchEvent(Word word) {
			this.word = word;
		}

		public Word getWord() {
			return word;
		}
	}
}
