package com.tf.cvcalc.base.format.parser;

/**
 * A growable little-endian byte buffer that is written and read at one
 * position: the base of the formula byte reader/writer.
 */
public class ByteReadWriter {

    protected byte[] buffer;

    protected int position;

    public ByteReadWriter() {
        this(32);
    }

    public ByteReadWriter(int size) {
        buffer = new byte[size];
    }

    public ByteReadWriter(byte[] buf) {
        buffer = buf;
    }

    /**
     * Makes room for the given number of bytes after the position.
     */
    protected void ensureCapacity(int n) {
        if (position + n > buffer.length) {
            byte[] b = new byte[Math.max(buffer.length * 2, position + n)];
            System.arraycopy(buffer, 0, b, 0, position);
            buffer = b;
        }
    }

    public void write(byte[] src) {
        ensureCapacity(src.length);
        System.arraycopy(src, 0, buffer, position, src.length);
        position += src.length;
    }

    public void writeByte(byte b) {
        ensureCapacity(1);
        buffer[position++] = b;
    }

    public void writeShort(short s) {
        ensureCapacity(2);
        buffer[position++] = (byte) s;
        buffer[position++] = (byte) (s >> 8);
    }

    public void writeInt(int i) {
        ensureCapacity(4);
        buffer[position++] = (byte) i;
        buffer[position++] = (byte) (i >> 8);
        buffer[position++] = (byte) (i >> 16);
        buffer[position++] = (byte) (i >> 24);
    }

    public void writeDouble(double d) {
        long l = Double.doubleToLongBits(d);
        writeInt((int) l);
        writeInt((int) (l >> 32));
    }

    /**
     * Writes the given number of zero bytes.
     */
    public void reserve(int n) {
        ensureCapacity(n);
        for (int i = 0; i < n; i++) {
            buffer[position++] = 0;
        }
    }

    public byte readByte() {
        return buffer[position++];
    }

    public short readShort() {
        int lo = buffer[position++] & 0xff;
        int hi = buffer[position++] & 0xff;
        return (short) (lo | (hi << 8));
    }

    public int readInt() {
        int b0 = buffer[position++] & 0xff;
        int b1 = buffer[position++] & 0xff;
        int b2 = buffer[position++] & 0xff;
        int b3 = buffer[position++] & 0xff;
        return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }

    public int readUnsignedShort() {
        return readShort() & 0xffff;
    }

    public int readUnsignedByte() {
        return readByte() & 0xff;
    }

    /**
     * Moves the position on by the given number of bytes.
     */
    public void skipBytes(int n) {
        position += n;
    }

    public int getOffset() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * Starts writing from the beginning again.
     */
    public void reset() {
        position = 0;
    }

    /**
     * Starts reading the given bytes from their beginning.
     */
    public void load(byte[] b) {
        buffer = b;
        position = 0;
    }
}
