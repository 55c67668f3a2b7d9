/*
 * Collects doubles in fixed blocks of 64 and copies them out as one array. Only appending and bulk
 * export are offered. The pair (blockIndex, offset) marks the next free slot.
 */
package com.tf.cvcalc.doc.util;

public class DoubleList {

    private static final int BLOCK_SIZE = 64;

    private static final int BLOCK_GROWTH = 8;

    double[][] blocks = null;

    int offset;

    int blockIndex;

    public DoubleList() {
        blocks = new double[BLOCK_GROWTH][];
        blocks[0] = new double[BLOCK_SIZE];
    }

    public final void add(double d) {
        // The current block always exists, because the constructor creates block 0 and every
        // rollover below creates the next block at once.
        blocks[blockIndex][offset] = d;

        offset++;
        if (offset == BLOCK_SIZE) {
            blockIndex++;
            offset = 0;

            // If we need to, create new blocks
            if (blockIndex >= blocks.length) {
                // The outer array grows by 8 slots at a time, so at 64 doubles per block it is
                // resized after every 512 additions.
                double[][] newBlocks = new double[blocks.length + BLOCK_GROWTH][];
                System.arraycopy(blocks, 0, newBlocks, 0, blocks.length);
                blocks = newBlocks;
            }
            blocks[blockIndex] = new double[BLOCK_SIZE];
        }
    }

    public final double[] toArray() {
        int i;
        // For example, 130 adds leave blockIndex 2 and offset 2, so size is 2*64+2 = 130.
        int size = (blockIndex * BLOCK_SIZE) + offset;
        double[] allElements = new double[size];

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
