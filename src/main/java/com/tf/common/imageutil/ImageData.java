package com.tf.common.imageutil;

import java.util.Arrays;

/**
 * The bytes of an image with its type code.
 */
public class ImageData {

	private final byte[] data;

	private final int imageType;

	public ImageData(byte[] data, int imageType) {
		this.data = data;
		this.imageType = imageType;
	}

	public byte[] getData() {
		return data;
	}

	public int getImageType() {
		return imageType;
	}

	/** Returns whether the other image has the same type and the same bytes. */
	public boolean isSameImage(ImageData other) {
		return other != null && other.imageType == imageType && Arrays.equals(other.data, data);
	}
}
