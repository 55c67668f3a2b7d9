package com.tf.cvcalc.doc.util;

/**
 * A class used for holding an indefinite list of Strings.  The list
 * of objects can be made successively longer by creating new internal
 * arrays as need arises, and the whole list can be obtained at the end
 * as a String array.
 *
 * <p>This can really just be thought of as a LEAN version of a Vector for
 * Strings.  The toArray() method even converts the each block's internal
 * array into the returned array with System.arraycopy.
 */
public class StringList {

	private static final int BLOCK_SIZE = 64;
	private static final int BLOCK_GROWTH = 8;

	String[][] blocks = null;
	int offset;
	int blockIndex;

	public StringList() {
		blocks = new String[BLOCK_GROWTH][];
		blocks[0] = new String[BLOCK_SIZE];
	}

	public final void add(String s) {
		blocks[blockIndex][offset] = s;

		offset++;
		if (offset == BLOCK_SIZE) {
			blockIndex++;
			offset = 0;

			// If we need to, create new blocks
			if (blockIndex >= blocks.length) {
				String[][] newBlocks = new String[blocks.length + BLOCK_GROWTH][];
				System.arraycopy(blocks, 0, newBlocks, 0, blocks.length);
				blocks = newBlocks;
			}
			blocks[blockIndex] = new String[BLOCK_SIZE];
		}
	}

	public final String[] toArray() {
		int i;
		int size = (blockIndex * BLOCK_SIZE) + offset;
		String[] allElements = new String[size];

		int start = 0;
		for (i = 0; i < blockIndex; i++) {
			System.arraycopy(blocks[i], 0, allElements, start, BLOCK_SIZE);
			start += BLOCK_SIZE;
		}
		for (i = 0; i < offset; i++) {
			System.arraycopy(blocks[blockIndex], 0, allElements, start, offset);
		}
		return allElements;
	}
}
