/*
 * Maps numeric pixel sizes to file name fragments taken from arbitrary JSON keys, and picks the
 * entry closest to a requested size.
 */
package at.torlabex.android.model;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zenvavo.common.util.ModelPrinter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ImageSize implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private HashMap<Integer, String> sizes;

	@SuppressLint("UseSparseArrays")
	public ImageSize() {
		sizes = new HashMap<Integer, String>();
	}
	
	/**
	 * Every JSON property without its own setter lands here; keys that are not integers, such as
	 * "large", are dropped silently.
	 */
	@JsonAnySetter
	public void addSize(String size, String fileName) {
		Integer sizeInt = -1;
		try {
			sizeInt = Integer.parseInt(size);
			sizes.put(sizeInt, fileName);
		} catch (NumberFormatException e) {
		}
	}
	
	public String getSize(int size) {
		return sizes.get(size);
	}

	/**
	 * Returns the value of the key with the smallest distance, so keys 25, 50 and 100 with a
	 * request of 60 give 50; ties keep the entry met first, and an empty map gives null.
	 */
	public String getFittingSize(int size) {
		Integer result = null;
		for (Map.Entry<Integer, String> entry : sizes.entrySet()) {
			Integer newSize = entry.getKey();
			if (result == null || Math.abs(newSize - size) < Math.abs(result - size)) {
				result = newSize;
			}
		}
		return result != null ? sizes.get(result) : null;
	}
	
	@Override
	public String toString() {
		return ModelPrinter.printCompleteObject(this);
	}
}
