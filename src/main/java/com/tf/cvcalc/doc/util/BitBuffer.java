/*
 * Collects booleans one at a time into fixed blocks of 64 entries and flattens them back into one
 * array in the order they were appended. The outer block array grows by 8 slots when needed.
 * blockIndex and bitIndex together mark the next write position, so the stored count is blockIndex
 * * 64 + bitIndex.
 */
package com.tf.cvcalc.doc.util;

public class BitBuffer {

    /** size of block increasing */
    private static final int BLOCK_SIZE = 64;
    /** buffer increasing */
    private static final int GROW_STEP = 8;
    
	/** buffer */
	boolean[][] blocks = null;
	int blockIndex;
	int bitIndex;

	public BitBuffer() {
		blocks = new boolean[GROW_STEP][];
		blocks[0] = new boolean[BLOCK_SIZE];
	}

	public final void appendBit(boolean bit) {
		blocks[blockIndex][bitIndex] = bit;
		bitIndex++;		

		// The next block is allocated as soon as the current one fills, so blocks[blockIndex]
		// always exists for the next append.
		if (bitIndex == BLOCK_SIZE) {
			blockIndex++;
			bitIndex = 0;
			if(blockIndex >= blocks.length) {
				boolean[][] temp = new boolean[blocks.length + GROW_STEP][];
				System.arraycopy(blocks, 0, temp, 0, blocks.length);
				blocks = temp;
			}			
			blocks[blockIndex] = new boolean[BLOCK_SIZE];			
		}
		
		
	}

	public final boolean[] toBooleanArray() {
		int blocksCount = blockIndex;
		int bitsCount = bitIndex;
		// The length is exactly the appended count; for example, 130 bits leave blockIndex 2 and
		// bitIndex 2, giving 2 * 64 + 2 = 130.
		boolean[] result = new boolean[blocksCount * BLOCK_SIZE + bitsCount];
		int index = 0;		
		for(int i = 0; i < blocksCount; i++) {
			System.arraycopy(blocks[i], 0, result, index, BLOCK_SIZE);
			index += BLOCK_SIZE;
		}
		
		for(int i = 0; i < bitsCount; i++) {
			System.arraycopy(blocks[blocksCount], 0, result, index, bitsCount);			
		}
		
		return result;
	}
	

}
