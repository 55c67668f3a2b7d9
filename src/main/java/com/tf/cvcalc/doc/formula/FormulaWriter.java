package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.base.format.parser.ByteReadWriter;
import com.tf.cvcalc.base.formula.FormulaPart;
import com.tf.cvcalc.base.util.DoubleUtil;
import com.tf.cvcalc.doc.AreaReference;
import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.ExportRange;
import com.tf.cvcalc.doc.ExternBookRef;
import com.tf.cvcalc.doc.Workbook;

import java.io.UnsupportedEncodingException;

/**
 * Reads and writes the byte form of formulas.
 */
public class FormulaWriter
extends ByteReadWriter
implements FormulaPart
{
    //size 별 상수
    public final static int SIZE_8 = 8;
    public final static int SIZE_10 = 10;
    public final static int SIZE_16 = 16;
    public final static int SIZE_18 = 18;
    
    private Workbook document;


//========================================================================================
// Constructors
//========================================================================================

    public FormulaWriter(Workbook document){
        // Final, so calling it from the constructors cannot run a subclass override before that
        // subclass is initialised.
        this.setDocument(document);
    }

    public FormulaWriter(Workbook document, int min) {
        super(min);
        this.setDocument(document);
    }

    public FormulaWriter(Workbook document, byte[] buf) {
        super(buf);
        this.setDocument(document);
    }


//========================================================================================
// Basic Property Methods
//========================================================================================

    final public void setDocument(Workbook document) {
        this.document = document;
    }

//========================================================================================
// String Utility Method
//========================================================================================
    
    /**
     * Writes a string in the platform encoding, preceded by a length byte.
     * 
     * @param str the string
     */
    final public void writeShortString(String str) throws ArrayStoreException {
        // 문자열을 byte array 로 변환해서 복사
        byte[] src = str.getBytes();

        // Bytes use the platform default charset, so the length byte counts bytes, not characters.
        // ensureCapacity runs before the length check, so it is called even for a string that is
        // then rejected.
        ensureCapacity(src.length + 2);

        // The length must fit one unsigned byte, so 255 bytes is the most. (byte)200 is -56, so a
        // reader must treat the byte as unsigned to get 200 back.
        if (src.length > 255) throw new java.lang.ArrayStoreException();

        // 문자열의 byte 길이를 기록
        buffer[position++] = (byte)src.length;

        // 문자열을 기록
        write(src);
    }

    
    /**
     * Writes an encoded string, preceded by a length short.
     * 
     * @exception ArrayStoreException 256 바이트를 넘는 string 은 사용할 수 없다.
     */
    final public void writeEncodedString(String value, String encoding) throws ArrayStoreException {
        try {
            // 문자열을 byte array 로 변환해서 복사
            byte[] src = value.getBytes(encoding);

            ensureCapacity(src.length + 2);

            // Up to 256 bytes pass, and the short holds the byte count; 128 characters of UTF-16LE
            // reach the limit.
            if (src.length > 256) throw new java.lang.ArrayStoreException();
            
            writeShort((short)src.length);

            write(src);
        } catch (UnsupportedEncodingException ex) {
            // An unknown encoding prints a stack trace and writes nothing; no exception reaches
            // the caller.
            ex.printStackTrace();
        }
    }
    
//========================================================================================
// Byte Extended Method
//========================================================================================

    final public void writeBytes(byte[] src, int off, int length) {
        // A zero length returns before touching the buffer or the position.
        if (length == 0) return;

        ensureCapacity(length);

        System.arraycopy(src, off, buffer, position, length);
        position += length;
    }

//========================================================================================
// CellRange Utility Method
//========================================================================================

    /**
     * Writes a 3d reference, as a single cell when the range covers one cell.
     */
    final public void writeRange(
                   byte type,
                   int sheetFirst, int sheetLast, int rowFirst, int rowLast, int colFirst, int colLast,
                   boolean fixedFirstCol, boolean fixedLastCol, boolean fixedFirstRow, boolean fixedLastRow,
                   int index) {
        // Only equal first and last row and column count as one cell. The single form writes first
        // row and column only, with the type offset by 58 rather than 59.
        boolean isSingle = (rowFirst == rowLast) && (colFirst == colLast);
        //if index is -1, it is looked up from the sheets
        if (isSingle) writeRefIndex((byte) (58 + type), sheetFirst, sheetLast, rowFirst, colFirst, fixedFirstCol, fixedFirstRow, index);
        else {
            writeRangeFull((byte) (59 + type),
                       sheetFirst, sheetLast, rowFirst, rowLast, colFirst, colLast,
                       fixedFirstCol, fixedLastCol, fixedFirstRow, fixedLastRow, index);
        }
    }

    final public void writeArea(
                   byte type,
                   int rowFirst, int rowLast, int colFirst, int colLast,
                   boolean fixedFirstCol, boolean fixedLastCol, boolean fixedFirstRow, boolean fixedLastRow) {
        boolean isSingle = (rowFirst == rowLast) && (colFirst == colLast);
        boolean allFixed = fixedFirstCol && fixedFirstRow && fixedLastCol && fixedLastRow;

        // The short form needs one cell and all four flags true; a single cell with any flag false
        // still uses the full form.
        if (isSingle && allFixed) {
            writeFlaggedRef((byte) (36 + type), rowFirst, colFirst, fixedFirstCol, fixedFirstRow);
        } else {
            // The full form writes rowFirst, rowLast, colFirst, colLast in that order.
            writeAreaFull((byte) (37 + type),
                       rowFirst, rowLast, colFirst, colLast,
                       fixedFirstCol, fixedLastCol, fixedFirstRow, fixedLastRow);
        }
    }

    final public void writeRange(byte type, int sheetFirst, int sheetLast, CellRange range, int index) {
        // Frozen panes and row header shown go to the first and last column flags; split panes and
        // column header shown go to the row flags.
        writeRange(type, sheetFirst, sheetLast,
                 range.getFirstRow(), range.getLastRow(), range.getFirstColumn(), range.getLastColumn(),
                 range.isFrozenPanes(), range.isRowHeaderShown(), range.isSplitPanes(), range.isColumnHeaderShown(), index);
    }

    final public void writeRange(byte type, AreaReference range) {
        // The AreaReference column value is passed as the sheet-list index, where -1 means look it
        // up from the tabs.
        writeRange(type,
                 range.getStart(), range.getEnd(), range.getFirstRow(), range.getLastRow(), range.getFirstColumn(), range.getLastColumn(),
                 range.isFrozenPanes(), range.isRowHeaderShown(), range.isSplitPanes(), range.isColumnHeaderShown(), range.getColumn());
    }

    final public void writeArea(byte type, CellRange range) {
        writeArea(type, range.getFirstRow(), range.getLastRow(), range.getFirstColumn(), range.getLastColumn(),
                 range.isFrozenPanes(), range.isRowHeaderShown(), range.isSplitPanes(), range.isColumnHeaderShown());
    }

//========================================================================================
// Refernce Writing Utilities
//========================================================================================

    /**
     * Writes a pair of flagged bit numbers, row first.
     */
    final public void writeFlaggedPair(int val1, int val2, boolean fRel1, boolean fRel2) {
        writeFlagged(val1, fRel1);
        writeFlagged(val2, fRel2);
    }

    /**
     * Writes a reference to a single cell.
     */
    final public void writeFlaggedRef(byte type, int rw, int col, boolean fRelRw, boolean fRelCol) {
        // Layout is a type byte, then row and column as 4-byte flagged ints, 9 bytes in all.
        writeByte(type);
        writeFlagged(rw, fRelRw);
        writeFlagged(col, fRelCol);
    }

    /**
     * Writes an area reference.
     */
    final public void writeAreaFull(byte type, 
                                    int colFirst, int colLast, int rwFirst, int rwLast, 
                                    boolean fRelFirst, boolean fRelSecond, boolean fRelFirst3d, boolean fRelSecond3d) {
        // Layout is a type byte and four 4-byte flagged ints, 17 bytes in all.
        writeByte(type);

        writeFlagged(colFirst, fRelFirst);
        writeFlagged(colLast, fRelSecond);

        writeFlagged(rwFirst, fRelFirst3d);
        writeFlagged(rwLast, fRelSecond3d);
    }

    final public void writeFlaggedQuad(
                        int rw1, int col1, int rw2, int col2,
                        boolean fRel1, boolean fRel2, boolean fRel3, boolean fRel4
                        ) {
        writeFlagged(rw1, fRel1);
        writeFlagged(col1, fRel2);
        writeFlagged(rw2, fRel3);
        writeFlagged(col2, fRel4);
    }
    //3d range
    final public void writeRefIndex
    (byte typeTail, int sheetFirst, int sheetLast, int rowFirst, int colFirst, boolean fRelRwFirst, boolean fRelColFirst, int index) {
        // Layout is a type byte, a 2-byte sheet-list index, then row and column, 11 bytes in all.
        // Indexes above 32767 come out negative after the short cast.
        writeByte(typeTail);
        
        if(index == -1) writeShort((short)document.indexOfRange(sheetFirst, sheetLast, null));
        else            writeShort((short)index);

        writeFlagged(rowFirst, fRelRwFirst);
        writeFlagged(colFirst, fRelColFirst);
    }

    //3d range
    final public void writeRangeFull(
                byte type, int sheetFirst, int sheetLast, int rwFirst, int rwLast, int colFirst, int colLast, 
                boolean fRelRwFirst, boolean fRelRwLast, boolean fRelColFirst, boolean fRelColLast, int index
    ) {
        // Layout is a type byte, a 2-byte sheet-list index and four flagged ints, 19 bytes in all.
        writeByte(type);
        
        if(index == -1) writeShort((short)document.indexOfRange(sheetFirst, sheetLast, null));
        else            writeShort((short)index);
        writeFlagged(rwFirst, fRelRwFirst);
        writeFlagged(rwLast, fRelRwLast);
        writeFlagged(colFirst, fRelColFirst);
        writeFlagged(colLast, fRelColLast);
    }

    final public void writeAreaIndex(AreaReference r) {
        writeShort((short)document.indexOfRange(r.getStart(), r.getEnd(), null));
    }

    final public void writeFlagged(int val, boolean fRel) {
        // Bit 31 carries the flag and the value keeps its low 31 bits. For 5, a true flag writes
        // 0x80000005 and a false flag writes 5; -1 with a false flag becomes 0x7FFFFFFF.
        int reg = fRel ?
                           val | 0x80000000
                        : val & 0x7fffffff;

        writeInt(reg);
    }

//========================================================================================
// Mem(No)Mem Writing Utilities
//========================================================================================

    final public void writeMemArea() {
        // The token is one type byte plus SIZE_8 reserved bytes.
        writeByte((byte) 42);

        // reserve the rest of the token
        reserve(SIZE_8);
    }

    final public void writeMemErr() {
        // The token is one type byte plus SIZE_10 reserved bytes.
        writeByte((byte) 60);

        // reserve the rest of the token
        reserve(SIZE_10);
    }

//========================================================================================
// Calculation Utilities
//========================================================================================

    
    final public double readDouble() {
        // eight bytes, little-endian
        double value = Double.longBitsToDouble((buffer[position] & 0xffL | (buffer[position + 1] & 0xffL) << 8
                | (buffer[position + 2] & 0xffL) << 16 | (long) buffer[position + 3] << 24) & 0xffffffffL | (buffer[position + 4] & 0xffL
                | (buffer[position + 5] & 0xffL) << 8 | (buffer[position + 6] & 0xffL) << 16 | (long) buffer[position + 7] << 24) << 32);
        // Bytes are read little-endian. Byte 3 sign-extends when widened, so the low word is
        // masked with 0xffffffffL, while byte 7's extra sign bits are shifted out by the final <<
        // 32. Fewer than 8 remaining bytes throw ArrayIndexOutOfBoundsException.
        position += 8;
        return DoubleUtil.normalize(value);
    }
    
    final public String readString(int length) {
        // Position advances before decoding, so an out-of-range length still moves it even though
        // the String constructor throws. Bytes decode with the platform default charset.
        position += length;
        return new String(buffer, position - length, length);
    }

    final public String readEncodedString(int length, String encoding) throws UnsupportedEncodingException {
        position += length;
        return new String(buffer, position - length, length, encoding);
    }

    /**
     * Reads a range of rows and columns type bit ranges
     *
     * @param r range object to populate
     */
    final public void readRange(CellRange r) {
        // get fields
        int rwFirst = readInt();
        int rwLast  = readInt();

        // get really-short values
        int colFirst = normalizeRowFlag(rwFirst);
        // normalizeRowFlag clears bit 31 and copies bit 30 into it, so 0x40000005 becomes
        // 0xC0000005 and 0x80000005 becomes 5.
        int colLast  = normalizeRowFlag(rwLast);

        // get relative masks
        boolean f1 = !hasHighBit(rwFirst);
        // A flag is true when bit 31 of the raw int is clear; the bit is tested before
        // normalising.
        boolean f2 = !hasHighBit(rwLast);
        r.setSingleCell(f1, colFirst, f2, colLast);
    }

    /**
     * Reads a range of rows and columns
     *
     * @param r target range
     * @param colPos position of target cell column
     * @param rwPos  position of target cell rw
     */
    final public void readRange(CellRange r, int colPos, int rwPos) {
        // get fields
        int rwFirst = readInt();
        int rwLast  = readInt();

        // get really short fields
        int colFirst = normalizeRowFlag(rwFirst);
        int colLast  = normalizeRowFlag(rwLast);
        boolean f1 = hasHighBit(rwFirst);
        boolean f2 = hasHighBit(rwLast);

        // Only fields with bit 31 set are offset: the first by colPos, the second by rwPos cut to
        // a short, so 32767 + 1 gives -32768.
        if (f1) colFirst += colPos;
        if (f2) colLast = (short)(colLast + rwPos);

        r.setSingleCell(!f1, colFirst, !f2, colLast);
    }

    /**
     * Reads a range of rows and columns
     *
     * @param r range object to populate
     */
    final public void readRangeFull(CellRange r) {
        // get fields
        int sheetFirst = readInt();
        int sheetLast  = readInt();
        int rwFirst    = readInt();
        int rwLast     = readInt();

        // The four ints pair up as the first and third for one corner and the second and fourth
        // for the other.
        r.setFlagsAndBounds(!hasHighBit(sheetFirst), normalizeRowFlag(sheetFirst),
              !hasHighBit(rwFirst), normalizeRowFlag(rwFirst),
              !hasHighBit(sheetLast), normalizeRowFlag(sheetLast),
              !hasHighBit(rwLast), normalizeRowFlag(rwLast));
    }

    /**
     * Reads a range of rows and columns
     *
     * @param r target range
     * @param colPos position of target cell column
     * @param rwPos  position of target cell rw
     */
    final public void readRangeFull(CellRange r, int colPos, int rwPos) {
        // get fields
        int sheetFirst = readInt();
        int sheetLast  = readInt();
        int rwFirst    = readInt();
        int rwLast     = readInt();

        // get really short fields
        boolean f1 = hasHighBit(sheetFirst);
        int colFirst = normalizeRowFlag(sheetFirst);
        boolean f3 = hasHighBit(rwFirst);
        int rwFirstVal = normalizeRowFlag(rwFirst);
        boolean f2 = hasHighBit(sheetLast);
        int colLast  = normalizeRowFlag(sheetLast);
        boolean f4 = hasHighBit(rwLast);
        int rwLastVal = normalizeRowFlag(rwLast);

        // Column fields add colPos without truncation; row fields are cut to a short after adding
        // rwPos.
        if (f1) colFirst = colFirst + colPos;
        if (f2) colLast = colLast + colPos;
        if (f3) rwFirstVal = (short)(rwFirstVal + rwPos);
        if (f4) rwLastVal = (short)(rwLastVal + rwPos);

        r.setFlagsAndBounds(!f1, colFirst, !f3, rwFirstVal, !f2, colLast, !f4, rwLastVal);
    }

    /**
     * Reads an external area reference
     *
     * @param area area object to populate
     */
    final public boolean readArea(AreaReference area) {
        boolean isDefault = readSheetInfo(area);

        // read in ranges
        readRange((CellRange) area);
        
        return isDefault;
    }
    
    final public boolean readArea3d(AreaReference area) {
        boolean isDefault = readSheetInfo(area);

        // read in ranges
        try {
            // A failure here is caught and printed, the area keeps its sheet info, and the default
            // flag is still returned.
            readRangeFull((CellRange) area);            
        } catch (Exception ex) {
            System.out.println("CVByteReadWriter.readArea3d()");
        }
        
        return isDefault;
    }    

    final public boolean readSheetInfo(AreaReference area) {
        //read 3D area
        short sheetIdx = readShort();
        
        // The sheet index is a signed short, so entries written above 32767 read back negative.
        // The name-table entry is chosen by this sheet's book index, and its isDefault is the
        // return value.
        ExternBookRef nSheet = (ExternBookRef)document.getSheetList().get(sheetIdx);
        
        // get some defaults for this sheet
        ExportRange nameRng = (ExportRange)document.getNameTable().get(nSheet.getBookIndex());
        boolean isDefault = (nameRng.isDefault())? true : false;

        area.setTypeCode(sheetIdx);
        area.setStart(nSheet.getFirstTab());
        area.setEnd(nSheet.getLastTab());
        
        return isDefault;
    }

    /**
     * Convert a 2d flagged row/col index to 32bit signed integer.
     *
     * @param index index to convert
     */
    public static final int normalizeRowFlag(int index) {
        // get relative masks
        boolean f = (index & 0x40000000) == 0x40000000;

        // get really short values
        index = index & 0x7fffffff;

        // return short, flagged if needed
        return f ? index | 0x80000000
                        : index;
    }

    /**
     * Detects if a reference index has it's high bit (relative signal) set.
     *
     * @return true if high bit set, false otherwise.
     */
    public static final boolean hasHighBit(int index) {
        return (index & 0x80000000) != 0;
    }

    /**
     * Mask off the leading bit (absolute-flag) of a field.
     */
    public static final byte stripFlag(byte val) {
      // For example, (byte)0x85 gives 5.
      return (byte)(val & 0x7f);
    }

    public static final int lowBits15(int val) {
      // For example, 0x8005 gives 5.
      return val & 0x7fff;
    }

    public static final int highBitOfShort(short val) {
      // The short sign-extends when widened, but the mask keeps only 0x8000, so (short)0x8001
      // gives 0x8000.
      return val & 0x8000;
    }

    public static final int highBitOfByte(byte val) {
      // For example, (byte)0x81 gives 0x80, not a negative value.
      return val & 0x80;
    }
    
    public int getMaxRows() {
        return document.getMaxRow();
    }
    
    public short getMaxCols() {
        return document.getMaxCol();
    }

}
