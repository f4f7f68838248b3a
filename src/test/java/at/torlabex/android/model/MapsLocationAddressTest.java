/*
 * Checks how a LocationAddress built from an Android Address labels the current position. The
 * short label is the first address line. The long label joins the first two lines with a comma.
 * With no line set, both labels fall back to "Undefined".
 */
package at.torlabex.android.model;

import static org.junit.Assert.assertEquals;

import android.location.Address;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The labels of a geocoded current position: the first address line, and for the long label the
 * second one after it.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsLocationAddressTest {

	/**
	 * Builds an Address with fixed coordinates and puts the given lines at indexes 0, 1 and so on.
	 * Called with no arguments, the address has no line at all, which is the case that must give
	 * "Undefined".
	 */
	private static LocationAddress geocoded(String... lines) {
		Address address = new Address(Locale.GERMANY);
		address.setLatitude(48.2);
		address.setLongitude(16.37);
		for (int i = 0; i < lines.length; i++) {
			address.setAddressLine(i, lines[i]);
		}
		return new LocationAddress(address);
	}

	@Test
	public void labelsComeFromTheAddressLines() {
		LocationAddress none = geocoded();
		assertEquals("Undefined", none.getAddressShort());
		assertEquals("Undefined", none.getAddressLong());

		LocationAddress one = geocoded("Graben 10");
		assertEquals("Graben 10", one.getAddressShort());
		assertEquals("Graben 10", one.getAddressLong());

		LocationAddress two = geocoded("Graben 10", "1010 Wien");
		assertEquals("Graben 10", two.getAddressShort());
		assertEquals("Graben 10, 1010 Wien", two.getAddressLong());
	}
}
