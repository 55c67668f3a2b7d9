/*
 * Rewrites references inside tokenized formula byte arrays after sheet indices change, after a
 * block of cells is pasted or moved, after rows or columns are shifted within a range, or after a
 * formula is copied to another cell. Each loop reads the same layout: a two-byte length prefix,
 * then tokens made of one code byte and an operand whose size PtgTypes decides. Reference tokens
 * are decoded into an AreaReference, adjusted, and written back, and other tokens are stepped over
 * by skipPtgOperand or skipAttrOperand so the loop stays aligned with the next code byte. Most
 * entry points edit the caller's array in place through one FormulaWriter, stepping back over the
 * bytes just read to overwrite them. relocateFormulaRefs instead copies token by token into a
 * second writer and returns a new array with a recomputed length prefix.
 */
package com.tf.cvcalc.doc.formula;

import com.tf.common.debug.DebugFlags;
import com.tf.cvcalc.base.formula.FormulaPart;
import com.tf.cvcalc.doc.AreaReference;
import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.SheetLimits;
import com.tf.cvcalc.doc.RangeList2;
import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.doc.util.RangeUtils;

/**
 * All members shown are static, so an instance carries no state and the class serves only as a
 * holder for these routines and the limits it inherits.
 */
public class FormulaRefAdjuster implements FormulaPart, SheetLimits {
    /**
     * Codes chosen by the two relocation methods and consumed by their switch: SHIFT_ROW
     * translates the whole area, SHIFT_COLUMN keeps only the part inside the source block and
     * translates it, SHIFT_ROW_RANGE keeps the part outside the source block untranslated,
     * SHIFT_COLUMN_RANGE joins the outside part with the translated inside part, SHIFT_INSERT
     * replaces the token, SHIFT_DELETE removes the paste block, and SHIFT_MOVE joins the
     * translated inside part with a one-line strip; SHIFT_NONE writes the area unchanged.
     */
    private static final int SHIFT_NONE = 0;
    private static final int SHIFT_ROW = 1;
    private static final int SHIFT_COLUMN = 2;
    private static final int SHIFT_ROW_RANGE = 3;
    private static final int SHIFT_COLUMN_RANGE = 4;
    private static final int SHIFT_INSERT = 5;
    private static final int SHIFT_DELETE = 6;
    private static final int SHIFT_MOVE = 7;

    /**
     * Walks the token stream in place and hands the leading index pair of every 10-byte and
     * 18-byte operand to AreaReference.shiftBy with from and to; tokens with 8-byte and 16-byte
     * operands are stepped over untouched.
     */
    public static final void shiftRowRefs(Workbook wb, byte data[], int from, int to) {
        FormulaWriter fAdapter = new FormulaWriter(wb, data);
        // The first short is the byte length of the token stream, and the stream starts right
        // after those two bytes, so adding 2 gives the absolute offset where the loop must stop;
        // data after that point is never visited.
        int endPosition = fAdapter.readShort() + 2;
        try {
            while (fAdapter.getOffset() < endPosition) {
                byte ptg = fAdapter.readByte();
                // The order of these tests decides how many bytes each token consumes; a code that
                // matches none of the size groups falls through to skipPtgOperand, which must
                // advance by exactly the operand length or every later token would be misread.
                if (PtgTypes.isSize8A(ptg)) {
                    fAdapter.skipBytes(8);
                } else if (PtgTypes.isSize16A(ptg)) {
                    fAdapter.skipBytes(16);
                } else if (PtgTypes.isSize10A(ptg)) {
                    shiftRowRefsPtg(fAdapter, from, to);
                } else if (PtgTypes.isSize18A(ptg)) {
                    shiftRowRefAreas(fAdapter, from, to);
                } else if (PtgTypes.isSize2B(ptg)) {
                    fAdapter.skipBytes(2);
                } else {
                    skipPtgOperand(fAdapter, ptg);
                }
            }
        } catch (Exception e) {
            // Any failure ends the walk early; edits already written into data stay, so the array
            // may come back partly adjusted.
            e.printStackTrace();
        }
    }

    /**
     * readSheetInfo fills ref from the start of the operand, the step back of two bytes puts the
     * cursor on the field just read so writeAreaIndex overwrites it, and skipping 8 more lands on
     * the next code byte, ten operand bytes after this token's code.
     */
    private static void shiftRowRefsPtg(FormulaWriter adapter, int from, int to) {
        AreaReference ref = new AreaReference();
        adapter.readSheetInfo(ref);
        ref.shiftBy(from, to);
        adapter.skipBytes(-2);
        adapter.writeAreaIndex(ref);
        adapter.skipBytes(8);
    }

    /**
     * Same rewrite as shiftRowRefsPtg for an 18-byte operand: two bytes of index information
     * rewritten, then 16 skipped to reach the next token.
     */
    private static void shiftRowRefAreas(FormulaWriter fAdapter, int from, int to) {
        AreaReference ref = new AreaReference();
        fAdapter.readSheetInfo(ref);
        ref.shiftBy(from, to);
        fAdapter.skipBytes(-2);
        fAdapter.writeAreaIndex(ref);
        fAdapter.skipBytes(16);
    }

    /**
     * Same walk as shiftRowRefs, but each index of the pair is replaced only when it equals from
     * exactly; indices between from and to are left alone.
     */
    public static final void shiftColRefs(Workbook wb, byte data[], int from, int to) {
        FormulaWriter fAdapter = new FormulaWriter(wb, data);
        int endPosition = fAdapter.readShort() + 2;
        try {
            while (fAdapter.getOffset() < endPosition) {
                byte ptg = fAdapter.readByte();
                if (PtgTypes.isSize8A(ptg)) {
                    fAdapter.skipBytes(8);
                } else if (PtgTypes.isSize16A(ptg)) {
                    fAdapter.skipBytes(16);
                } else if (PtgTypes.isSize10A(ptg)) {
                    shiftColRefsPtg(fAdapter, from, to);
                } else if (PtgTypes.isSize18A(ptg)) {
                    shiftColRefAreas(fAdapter, from, to);
                } else if (PtgTypes.isSize2B(ptg)) {
                    fAdapter.skipBytes(2);
                } else {
                    skipPtgOperand(fAdapter, ptg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Start and end are mapped independently through shiftIndexForRange, then written back over
     * the two bytes read; the skip of 8 completes the 10-byte operand.
     */
    private static void shiftColRefsPtg(FormulaWriter fAdapter, int from, int to) {
        AreaReference ref = new AreaReference();
        fAdapter.readSheetInfo(ref);
        ref.setStart(shiftIndexForRange(ref.getStart(), from, to));
        ref.setEnd(shiftIndexForRange(ref.getEnd(), from, to));
        fAdapter.skipBytes(-2);
        fAdapter.writeAreaIndex(ref);
        fAdapter.skipBytes(8);
    }

    /**
     * The 18-byte variant of shiftColRefsPtg: same index mapping, then 16 bytes skipped to reach
     * the next code byte.
     */
    private static void shiftColRefAreas(FormulaWriter fAdapter, int from, int to) {
        AreaReference ref = new AreaReference();
        fAdapter.readSheetInfo(ref);
        ref.setStart(shiftIndexForRange(ref.getStart(), from, to));
        ref.setEnd(shiftIndexForRange(ref.getEnd(), from, to));
        fAdapter.skipBytes(-2);
        fAdapter.writeAreaIndex(ref);
        fAdapter.skipBytes(16);
    }

    /**
     * Maps one index value: with from 3 and to 7, an index of 3 becomes 7 while 2 or 5 stay as
     * they are, so a pair 2..3 becomes 2..7.
     */
    private static int shiftIndexForRange(int idx, int from, int to) {
        if (idx == from) {
            idx = to;
        }
        return idx;
    }

    /**
     * Removes the index rowIndex from the index pair of each 10-byte and 18-byte token; every
     * other token is stepped over with skipAttrOperand, whose declared Exception lands in the
     * catch below.
     */
    public static final void removeRowRefs(Workbook wb, byte data[], int rowIndex) {
        FormulaWriter fAdapter = new FormulaWriter(wb, data);
        int endPosition = fAdapter.readShort() + 2;
        try {
            while (fAdapter.getOffset() < endPosition) {
                byte ptg = fAdapter.readByte();
                if (PtgTypes.isSize10A(ptg)) {
                    removeRowRefsPtg(fAdapter, rowIndex);
                } else if (PtgTypes.isSize18A(ptg)) {
                    removeRowRefAreas(fAdapter, rowIndex);
                } else {
                    // skipAttrOperand also knows the 8 and 16-byte operand sizes, so 2-D tokens
                    // are skipped here rather than handled.
                    skipAttrOperand(fAdapter, ptg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * After removeRowRef rewrites the two leading bytes, the remaining 8 bytes of the 10-byte
     * operand are skipped.
     */
    private static void removeRowRefsPtg(FormulaWriter fAdapter, int rowIndex) {
        removeRowRef(fAdapter, rowIndex);
        fAdapter.skipBytes(8);
    }

    /**
     * The 18-byte counterpart: the two leading bytes are rewritten, then 16 are skipped.
     */
    private static void removeRowRefAreas(FormulaWriter fAdapter, int rowIndex) {
        removeRowRef(fAdapter, rowIndex);
        fAdapter.skipBytes(16);
    }

    /**
     * Adjusts a start/end pair for the removal of rowIndex, in two stages: first a span loses a
     * removed end by pulling that end one step inward, then both ends are renumbered by
     * removeIndexShift.
     */
    private static void removeRowRef(FormulaWriter fAdapter, int rowIndex) {
        AreaReference ref = new AreaReference();
        fAdapter.readSheetInfo(ref);
        if (ref.getStart() != ref.getEnd()) {   // an end sheet of a 3-D range goes: the range keeps the sheets between
            // Example: pair 2..5 with rowIndex 2 becomes 3..5 here, and the renumbering below
            // turns it into 2..4; with rowIndex 5 it becomes 2..4 here and stays 2..4.
            ref.setRange(ref.getStart() == rowIndex ? rowIndex + 1 : ref.getStart(), ref.getEnd() == rowIndex ? rowIndex - 1 : ref.getEnd());
        }
        // When start equals end, the narrowing above is skipped, so a single index equal to
        // rowIndex comes out as -1 on both sides; a removed index strictly inside a span, such as
        // 3 in 2..5, only shrinks the end, giving 2..4.
        ref.setStart(removeIndexShift(rowIndex, ref.getStart()));
        ref.setEnd(removeIndexShift(rowIndex, ref.getEnd()));
        fAdapter.skipBytes(-2);
        fAdapter.writeAreaIndex(ref);
    }

    /**
     * Returns -1 for the removed index itself, one less for any index above it, and the same value
     * for indices below; the value 65535 is never decremented. Example with rowIndex 3: 3 gives
     * -1, 6 gives 5, 1 gives 1.
     */
    private static int removeIndexShift(int rowIndex, int off) {
        if (off == rowIndex) {
            off = -1;
        } else if (off > rowIndex) {
            if (off != 65535) {
                off--;
            }
        }
        return off;
    }

    /**
     * Opens a gap at rowIndex in the index pair of each 10-byte and 18-byte token, leaving every
     * other token as it is.
     */
    public static final void insertRowRefs(Workbook wb, byte data[], int rowIndex) {
        FormulaWriter fAdapter = new FormulaWriter(wb, data);
        int endPosition = fAdapter.readShort() + 2;
        try {
            while (fAdapter.getOffset() < endPosition) {
                byte ptg = fAdapter.readByte();
                if (PtgTypes.isSize10A(ptg)) {
                    insertRowRefPtg(fAdapter, rowIndex);
                } else if (PtgTypes.isSize18A(ptg)) {
                    insertRowRefAreas(fAdapter, rowIndex);
                } else {
                    skipAttrOperand(fAdapter, ptg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * After insertRowRef rewrites the two leading bytes, the rest of the 10-byte operand is
     * skipped.
     */
    private static void insertRowRefPtg(FormulaWriter fAdapter, int rowIndex) {
        insertRowRef(fAdapter, rowIndex);
        fAdapter.skipBytes(8);
    }

    private static void insertRowRefAreas(FormulaWriter fAdapter, int rowIndex) {
        insertRowRef(fAdapter, rowIndex);
        fAdapter.skipBytes(16);
    }

    /**
     * Both ends are shifted independently, so a pair that starts below rowIndex and ends at or
     * above it grows by one.
     */
    private static void insertRowRef(FormulaWriter fAdapter, int rowIndex) {
        AreaReference ref = new AreaReference();
        fAdapter.readSheetInfo(ref);
        ref.setStart(insertIndexShift(rowIndex, ref.getStart()));
        ref.setEnd(insertIndexShift(rowIndex, ref.getEnd()));
        fAdapter.skipBytes(-2);
        fAdapter.writeAreaIndex(ref);
    }

    /**
     * Indices at or above rowIndex move up by one, except 65535, which is kept. Example with
     * rowIndex 2: pair 2..5 becomes 3..6, pair 1..2 becomes 1..3, pair 0..1 is unchanged.
     */
    private static int insertIndexShift(int rowIndex, int off) {
        if (off >= rowIndex) {
            if (off != 65535) {
                off++;
            }
        }
        return off;
    }

    /**
     * Picks the mapping by direction: a forward move renumbers with moveIndex, and any other case,
     * including from equal to to, uses moveIndexReverse; with from equal to to that mapping
     * returns every index unchanged.
     */
    public static final void moveRefs(Workbook wb, byte data[], int from, int to) {
        if (from < to) {
            moveRefsRange(wb, data, from, to);
        } else {
            moveRefsReverse(wb, data, from, to);
        }
    }

    /**
     * Forward move over the whole stream; 10-byte operands go through moveRefAreas and 18-byte
     * ones through moveRefAreasByCell, each rewriting the two-byte index pair in place.
     */
    private static void moveRefsRange(Workbook wb, byte data[], int from, int to) {
        FormulaWriter fAdapter = new FormulaWriter(wb, data);
        int endPosition = fAdapter.readShort() + 2;
        try {
            while (fAdapter.getOffset() < endPosition) {
                byte ptg = fAdapter.readByte();
                if (PtgTypes.isSize10A(ptg)) {
                    moveRefAreas(fAdapter, from, to);
                } else if (PtgTypes.isSize18A(ptg)) {
                    moveRefAreasByCell(fAdapter, from, to);
                } else {
                    skipAttrOperand(fAdapter, ptg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rewrites the index pair, then skips the remaining 8 bytes of the 10-byte operand.
     */
    private static void moveRefAreas(FormulaWriter fAdapter, int rowIndex, int newRowIndex) {
        moveRefPtg(fAdapter, rowIndex, newRowIndex);
        fAdapter.skipBytes(8);
    }

    /**
     * Rewrites the index pair, then skips the remaining 16 bytes of the 18-byte operand.
     */
    private static void moveRefAreasByCell(FormulaWriter fAdapter, int rowIndex, int newRowIndex) {
        moveRefPtg(fAdapter, rowIndex, newRowIndex);
        fAdapter.skipBytes(16);
    }

    /**
     * The cursor is moved back before the new values are computed, so writeAreaIndex lands on the
     * two bytes that readSheetInfo consumed.
     */
    private static void moveRefPtg(FormulaWriter fAdapter, int rowIndex, int newRowIndex) {
        AreaReference ref = new AreaReference();
        fAdapter.readSheetInfo(ref);
        ref.getStart();
        fAdapter.skipBytes(-2);
        ref.setStart(moveIndex(rowIndex, newRowIndex, ref.getStart()));
        ref.setEnd(moveIndex(rowIndex, newRowIndex, ref.getEnd()));
        // Renumbering can reverse the order of the two ends, for example 1..2 with from 1 and to 4
        // becomes 3..1; setRange puts them back as 1..3.
        if (ref.getStart() > ref.getEnd()) {
            ref.setRange(ref.getEnd(), ref.getStart());
        }
        fAdapter.writeAreaIndex(ref);
    }

    /**
     * Forward move of one index: the moved index lands on to - 1 and indices strictly between from
     * and to slide down by one. Example with from 1 and to 4: 1 becomes 3, 2 becomes 1, 3 becomes
     * 2, while 0 and 4 keep their values.
     */
    private static int moveIndex(int rowIndex, int newIndex, int off) {
        if (off == rowIndex) {
            off = newIndex - 1;
        } else if (off > rowIndex && off < newIndex) {
            off--;
        }
        return off;
    }

    /**
     * Backward move over the whole stream, using moveIndexReverse for each end of the index pair.
     */
    private static void moveRefsReverse(Workbook wb, byte data[], int from, int to) {
        FormulaWriter fAdapter = new FormulaWriter(wb, data);
        int endPosition = fAdapter.readShort() + 2;
        try {
            while (fAdapter.getOffset() < endPosition) {
                byte ptg = fAdapter.readByte();
                if (PtgTypes.isSize10A(ptg)) {
                    moveRefReversePtg(fAdapter, from, to);
                } else if (PtgTypes.isSize18A(ptg)) {
                    moveRefReverseAreas(fAdapter, from, to);
                } else {
                    skipAttrOperand(fAdapter, ptg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void moveRefReversePtg(FormulaWriter fAdapter, int rowIndex, int newRowIndex) {
        moveRefReverseCell(fAdapter, rowIndex, newRowIndex);
        fAdapter.skipBytes(8);
    }

    private static void moveRefReverseAreas(FormulaWriter fAdapter, int rowIndex, int newRowIndex) {
        moveRefReverseCell(fAdapter, rowIndex, newRowIndex);
        fAdapter.skipBytes(16);
    }

    /**
     * Same shape as moveRefPtg; the start is saved before the step back and mapped with the
     * reverse rule.
     */
    private static void moveRefReverseCell(FormulaWriter fAdapter, int rowIndex, int newRowIndex) {
        AreaReference ref = new AreaReference();
        fAdapter.readSheetInfo(ref);
        int from = ref.getStart();
        fAdapter.skipBytes(-2);
        ref.setStart(moveIndexReverse(rowIndex, newRowIndex, from));
        ref.setEnd(moveIndexReverse(rowIndex, newRowIndex, ref.getEnd()));
        // The reverse mapping can also invert the pair, for example 3..4 with from 4 and to 1
        // becomes 4..1, which setRange restores to 1..4.
        if (ref.getStart() > ref.getEnd()) {
            ref.setRange(ref.getEnd(), ref.getStart());
        }
        fAdapter.writeAreaIndex(ref);
    }

    /**
     * Backward move of one index: the moved index takes the value to, and indices from to up to
     * but not including from slide up by one. Example with from 4 and to 1: 4 becomes 1, 1 becomes
     * 2, 2 becomes 3, 3 becomes 4, 0 stays.
     */
    private static int moveIndexReverse(int rowIndex, int newIndex, int off) {
        if (off == rowIndex) {
            off = newIndex;
        } else if (off >= newIndex && off < rowIndex) {
            off++;
        }
        return off;
    }

    /**
     * Convenience overload that relocates with disableMemAreas set to false.
     */
    public static byte[] relocateFormulaRefs(Workbook wb, byte data[], int indexOfTargetSheet,
            int indexOfCurrentSheet, CellRange oldRange, int nNewSheetIdx, CellRange range) {
        return relocateFormulaRefs(wb, data, indexOfTargetSheet, indexOfCurrentSheet, oldRange, nNewSheetIdx, range, false);
    }

    /**
     * Produces a new formula array in which references are adjusted for a block copied from
     * oldRange on sheet indexOfCurrentSheet to range on sheet nNewSheetIdx, for a formula that
     * will live on sheet indexOfTargetSheet. The translation is the distance between the two
     * blocks' top-left cells.
     */
    public static byte[] relocateFormulaRefs(Workbook wb, byte data[], int indexOfTargetSheet,
            int indexOfCurrentSheet, CellRange oldRange, int nNewSheetIdx, CellRange range, boolean disableMemAreas) {
        byte ret[] = null;
        FormulaWriter reader = new FormulaWriter(wb, data);
        // Every write below goes to this second writer, so the input array is only read; the
        // writer starts with a buffer sized like the input.
        FormulaWriter writer = new FormulaWriter(wb, data.length);
        int endPosition = reader.readShort() + 2;
        // Reserves the two-byte length prefix, which is filled in once the size of the rewritten
        // token stream is known.
        writer.skipBytes(2);
        try {
            while (reader.getOffset() < endPosition) {
                byte ptg = reader.readByte();
                if (PtgTypes.isSize8A(ptg)) {
                    // Each handler reads its whole operand from reader and emits a complete token,
                    // possibly with a different code or size, into writer; the two cursors
                    // therefore drift apart and are never compared.
                    relocateRefToken(wb, reader, writer, ptg, indexOfTargetSheet, indexOfCurrentSheet, oldRange, nNewSheetIdx, range);
                } else if (PtgTypes.isSize16A(ptg)) {
                    relocateAreaToken(wb, reader, writer, ptg, indexOfTargetSheet, indexOfCurrentSheet, oldRange, nNewSheetIdx, range, disableMemAreas);
                } else if (PtgTypes.isSize10A(ptg)) {
                    relocateRef3DToken(wb, reader, writer, ptg, indexOfCurrentSheet, oldRange, nNewSheetIdx, range);
                } else if (PtgTypes.isSize18A(ptg)) {
                    relocateArea3DToken(wb, reader, writer, ptg, indexOfTargetSheet, indexOfCurrentSheet, oldRange, nNewSheetIdx, range, disableMemAreas);
                } else if (PtgTypes.isCellPointer(ptg)) {
                    // the pointed cell moves by the same distance as the range
                    int oldRow, oldColumn, newRow, newColumn;
                    // Row and column are read as unsigned and shifted by the block distance.
                    // Example: oldRange starting at row 2, range starting at row 5, same first
                    // column: a pointer to row 2, column 4 is written as row 5, column 4.
                    oldRow = reader.readUnsignedShort();
                    oldColumn = reader.readUnsignedShort();
                    int diffRow = range.getFirstRow() - oldRange.getFirstRow();
                    int diffColumn = range.getFirstColumn() - oldRange.getFirstColumn();
                    newRow = oldRow + diffRow;
                    newColumn = oldColumn + diffColumn;
                    writer.writeByte(ptg);
                    writer.writeShort((short) newRow);
                    writer.writeShort((short) newColumn);
                } else {
                    // Tokens that carry no cell reference are copied byte for byte.
                    copyToken(reader, writer, ptg);
                }
            }
        } catch (Exception e) {
            // With debug flags off a failure is silent; writing stops at the failing token and
            // everything the reader has not consumed is still appended below.
            if (DebugFlags.enabled) {
                e.printStackTrace();
            }
        }
        // writerPosition counts the prefix plus the rewritten tokens, and remain counts the bytes
        // that follow the token stream in the input, which are carried over unchanged.
        int writerPosition = writer.getOffset();
        int remain = reader.getBuffer().length - reader.getOffset();
        writer.writeBytes(reader.getBuffer(), reader.getOffset(), remain);
        writer.setPosition(0);
        writer.writeShort((short) (writerPosition - 2));   // fill the total size value with real value.

        // Example: a 30-byte input whose prefix says 20 has its tokens end at offset 22, so remain
        // is 8; if the tokens are rewritten to 18 bytes, writerPosition is 20, the prefix becomes
        // 18, and the result has 28 bytes.
        ret = new byte[writerPosition + remain];
        System.arraycopy(writer.getBuffer(), 0, ret, 0, writerPosition + remain);
        return ret;
    }

    /**
     * Copies the current token verbatim; the code byte has already been read, so the copy starts
     * one byte before the reader's cursor, and the reader is advanced by exactly the operand
     * length so the outer loop stays aligned.
     */
    private static void copyToken(FormulaWriter reader, FormulaWriter writer, byte ptg) {
        byte data[];
        int offset;

        data = reader.getBuffer();
        offset = reader.getOffset() - 1;

        if (PtgTypes.isReservedType(ptg)) {
            // Token 23 stores a two-byte length followed by that many bytes, so the copy covers
            // code, length and data: with a length of 5 that is 8 bytes.
            if (ptg == 23) {
                int arrayOffset = reader.readShort();
                reader.skipBytes(arrayOffset);
                writer.writeBytes(data, offset, 3 + arrayOffset);
            } else if (ptg == 28 || ptg == 29) {
                // The reserved codes 28 to 31 have fixed operands of 1, 2 or 8 bytes; any other
                // reserved code is copied as a lone byte.
                reader.skipBytes(1);
                writer.writeBytes(data, offset, 2);
            } else if (ptg == 30) {
                reader.skipBytes(2);
                writer.writeBytes(data, offset, 3);
            } else if (ptg == 31) {
                reader.skipBytes(8);
                writer.writeBytes(data, offset, 9);
            } else {
                writer.writeBytes(data, offset, 1);
            }
        } else {
            // Token 25 has a sub-code byte after the code; sub-code 4 carries a count c followed
            // by (c + 1) * 2 bytes, so with c = 1 four data bytes follow and 8 bytes are copied in
            // total, while the other sub-codes are copied as 4 bytes.
            if (ptg == 25) {
                byte optg = reader.readByte();

                if (optg == 0x04) {
                    int length = (reader.readShort() + 1) * 2;
                    reader.skipBytes(length);
                    writer.writeBytes(data, offset, 4 + length);
                } else if (optg == 0x10) {
                    reader.skipBytes(2);
                    writer.writeBytes(data, offset, 4);
                } else {
                    reader.skipBytes(2);
                    writer.writeBytes(data, offset, 4);
                }
            } else if (PtgTypes.isSize2A(ptg)) {
                reader.skipBytes(2);
                writer.writeBytes(data, offset, 3);
            } else if (PtgTypes.isSize3(ptg)) {
                reader.skipBytes(3);
                writer.writeBytes(data, offset, 4);
            } else if (PtgTypes.isSize7(ptg)) {
                reader.skipBytes(7);
                writer.writeBytes(data, offset, 8);
            } else if (PtgTypes.isSize4A(ptg)) {
                reader.skipBytes(4);
                writer.writeBytes(data, offset, 5);
            } else if (PtgTypes.isSize2C(ptg)) {
                reader.skipBytes(2);
                writer.writeBytes(data, offset, 3);
            } else if (PtgTypes.isSize8B(ptg)) {
                reader.skipBytes(8);
                writer.writeBytes(data, offset, 9);
            } else if (PtgTypes.isSize10B(ptg)) {
                reader.skipBytes(10);
                writer.writeBytes(data, offset, 11);
            } else if (PtgTypes.isSize2B(ptg)) {
                reader.skipBytes(2);
                writer.writeBytes(data, offset, 3);
            } else {
                // A code in none of the size groups is treated as having no operand and only its
                // code byte is copied.
                writer.writeBytes(data, offset, 1);
            }
        }
    }

    /**
     * Rewrites a plain cell reference for a block copy. A cell that the pasted block newly covers
     * on the same sheet becomes writeMemArea's token, a cell inside the source block is translated
     * with it, and a cell left behind is pointed back at its own sheet when the formula moves to
     * another sheet.
     */
    private static void relocateRefToken(Workbook wb, FormulaWriter reader, FormulaWriter writer,
            byte ptg, int indexOfTargetSheet, int indexOfCurrentSheet,
            CellRange oldRange, int nNewSheetIdx, CellRange range) {
        AreaReference reference = new AreaReference();
        reader.readRange(reference);

        int row = reference.getFirstRow();
        int column = reference.getFirstColumn();
        // The two flags read through isFrozenPanes and isSplitPanes are written back unchanged
        // with the row and column, whatever the reference becomes.
        boolean relativeRow = reference.isFrozenPanes();
        boolean relativeColumn = reference.isSplitPanes();

        int useRef3D = 0;
        int diffRow = range.getFirstRow() - oldRange.getFirstRow();
        int diffColumn = range.getFirstColumn() - oldRange.getFirstColumn();
        int firstSheet = 0;
        int lastSheet = 0;

        // set when the reference points at cells overwritten by the pasted range
        int mode = 0;
        // The overlap of source and destination is computed only for a copy within one sheet;
        // cells in that overlap are still occupied by copied data, so they are translated rather
        // than replaced.
        CellRange intersection = null;
        if (indexOfCurrentSheet == nNewSheetIdx && oldRange.intersects(range)) {
            intersection = new CellRange();
            intersection.setIntersection(oldRange, range);
        }

        // Example on one sheet: oldRange rows 0-4 and range rows 2-6 in the same columns overlap
        // in rows 2-4. A reference to row 5 is in range but outside the overlap, so mode becomes
        // 1; a reference to row 3 falls to the next test and is translated to row 5; a reference
        // to row 1 becomes row 3.
        if (indexOfCurrentSheet == nNewSheetIdx && range.coversCell(row, column) &&
                (intersection == null || !intersection.coversCell(row, column))) {
            mode = 1;
        } else if (oldRange.coversCell(row, column)) {
            row += diffRow;
            column += diffColumn;

            // A translated reference keeps its plain form only when the destination block is on
            // the formula's target sheet; otherwise it must name nNewSheetIdx explicitly.
            if (nNewSheetIdx != indexOfTargetSheet) {
                useRef3D = 1;
                firstSheet = nNewSheetIdx;
                lastSheet = nNewSheetIdx;
            }
        } else if (indexOfCurrentSheet != indexOfTargetSheet) {
            useRef3D = 1;
            firstSheet = indexOfCurrentSheet;
            lastSheet = indexOfCurrentSheet;
        }

        if (useRef3D != 0) {
            // the reference now points to another sheet, so use a 3D reference.
            writer.writeRefIndex((byte) (58 + PtgTypes.classOffset(ptg)), firstSheet, lastSheet, row, column, relativeRow, relativeColumn, -1);
        } else if (mode != 0) {
            writer.writeMemArea();
        } else {
            writer.writeFlaggedRef(ptg, row, column, relativeRow, relativeColumn);
        }
    }

    /**
     * Rewrites a 3-D cell reference for a block copy; only references naming exactly one sheet can
     * be in the source or destination block, and a translated cell is moved to the destination
     * sheet.
     */
    private static void relocateRef3DToken(Workbook wb, FormulaWriter reader, FormulaWriter writer,
            byte ptg, int indexOfCurrentSheet, CellRange oldRange, int nNewSheetIdx, CellRange range) {
        AreaReference reference = new AreaReference();
        reader.readArea(reference);

        int firstSheet = reference.getStart();
        int lastSheet = reference.getEnd();
        int row = reference.getFirstRow();
        int column = reference.getFirstColumn();
        boolean relativeRow = reference.isFrozenPanes();
        boolean relativeColumn = reference.isSplitPanes();

        // When the sheet list reports the value from getColumn as another sheet, the token is
        // re-emitted with its values as read and that value passed through, with no translation.
        if (wb.getSheetList().isOtherSheet(reference.getColumn())) {
            writer.writeRefIndex(ptg, firstSheet, lastSheet, row, column, relativeRow, relativeColumn, reference.getColumn());
            return;
        }

        int mode = 0;
        int diffRow = range.getFirstRow() - oldRange.getFirstRow();
        int diffColumn = range.getFirstColumn() - oldRange.getFirstColumn();

        // Both tests require the reference to name a single sheet, so a span of sheets is never
        // translated or replaced, only re-emitted.
        boolean inOldRange = indexOfCurrentSheet == firstSheet && indexOfCurrentSheet == lastSheet && oldRange.coversCell(row, column);
        boolean inNewRange = nNewSheetIdx == firstSheet && nNewSheetIdx == lastSheet && range.coversCell(row, column);
        CellRange intersection = null;
        if (indexOfCurrentSheet == nNewSheetIdx && inOldRange && inNewRange && oldRange.intersects(range)) {
            intersection = new CellRange();
            intersection.setIntersection(oldRange, range);
        }

        // Same precedence as the plain case: newly covered cells outside the overlap are replaced,
        // source cells are translated and re-pointed at nNewSheetIdx, and everything else is
        // written back with its original sheets.
        if (inNewRange && (intersection == null || !intersection.coversCell(row, column))) {
            mode = 1;
        } else if (inOldRange) {
            row += diffRow;
            column += diffColumn;
            firstSheet = nNewSheetIdx;
            lastSheet = nNewSheetIdx;
        }

        if (mode != 0) {
            // Here a replaced reference becomes writeMemErr's token rather than writeMemArea's,
            // unlike the plain reference case.
            writer.writeMemErr();
        } else {
            writer.writeRefIndex(ptg, firstSheet, lastSheet, row, column, relativeRow, relativeColumn, -1);
        }
    }

    /**
     * Rewrites a plain area reference for a block copy by first choosing one of the SHIFT_ codes
     * from how the area lies against the source block, the destination block and the sheets
     * involved, then computing the new bounds in one switch.
     */
    private static void relocateAreaToken(Workbook wb, FormulaWriter reader, FormulaWriter writer,
            byte ptg, int indexOfTargetSheet, int indexOfCurrentSheet,
            CellRange oldRange, int nNewSheetIdx, CellRange range, boolean disableMemAreas) {
        AreaReference reference = new AreaReference();
        reader.readRangeFull(reference);

        int firstRow = reference.getFirstRow();
        int lastRow = reference.getLastRow();
        int firstColumn = reference.getFirstColumn();
        int lastColumn = reference.getLastColumn();
        boolean relativeFirstRow = reference.isFrozenPanes();
        boolean relativeLastRow = reference.isRowHeaderShown();
        boolean relativeFirstColumn = reference.isSplitPanes();
        boolean relativeLastColumn = reference.isColumnHeaderShown();

        int diffRow = range.getFirstRow() - oldRange.getFirstRow();
        int diffColumn = range.getFirstColumn() - oldRange.getFirstColumn();

        int useArea3D = 0;
        int firstSheet = 0;
        int lastSheet = 0;
        int deleted = 0;
        boolean sameSheet = indexOfCurrentSheet == nNewSheetIdx;
        // With disableMemAreas the source-side tests compare against the current sheet; without it
        // they run only when the current sheet is also the formula's target sheet.
        int nModSheetIdx = disableMemAreas ? indexOfCurrentSheet : indexOfTargetSheet;
        int result = SHIFT_NONE;
        CellRange newArea = null;
        // Source side: the area overlaps the block being copied on the sheet the formula reads
        // from.
        if (indexOfCurrentSheet == nModSheetIdx && oldRange.intersects(reference)) {
            // Copy to another sheet: a fully covered area is translated and, unless
            // disableMemAreas, re-pointed at the destination sheet. A partly covered area not
            // reported left of or above the block keeps its bounds unless disableMemAreas picks
            // SHIFT_COLUMN; other partial overlaps either keep only the copied part with
            // disableMemAreas or keep only the outside part without it.
            if (!sameSheet) {
                if (oldRange.coversBox(reference)) {
                    result = SHIFT_ROW;
                    if (!disableMemAreas) {
                        useArea3D = 1;
                        firstSheet = nNewSheetIdx;
                        lastSheet = nNewSheetIdx;
                    }
                } else if (!reference.isLeftOf(oldRange) && !reference.isAbove(oldRange)) {
                    if (disableMemAreas) {
                        result = SHIFT_COLUMN;
                    }
                } else if (disableMemAreas) {
                    result = SHIFT_COLUMN;
                } else {
                    result = SHIFT_ROW_RANGE;
                }
            } else if (oldRange.coversBox(reference)) {
                result = SHIFT_ROW;
            } else if (reference.isLeftOf(oldRange)) {
                if (range.containsColumns(reference)) {
                    if (reference.isLeftOf(range)) {
                        if (oldRange.getFirstColumn() != range.getFirstColumn()) {
                            result = SHIFT_COLUMN;
                        } else {
                            result = SHIFT_COLUMN_RANGE;
                        }
                    } else if (oldRange.getFirstColumn() == range.getFirstColumn()) {
                        // hadHostedIt is true when the area's top row lies in the source block; it
                        // selects whether the kept strip is the area's last row or its first row,
                        // and, for areas that do not meet the destination, whether an upward or a
                        // downward move triggers SHIFT_COLUMN_RANGE.
                        boolean hadHostedIt = oldRange.containsRow(reference.getFirstRow());
                        if (range.intersects(reference)) {
                            if (hadHostedIt) {
                                newArea = new CellRange(reference.getLastRow(), reference.getFirstColumn(), reference.getLastRow(), reference.getLastColumn());
                            } else {
                                newArea = new CellRange(reference.getFirstRow(), reference.getFirstColumn(), reference.getFirstRow(), reference.getLastColumn());
                            }
                            result = SHIFT_MOVE;
                        } else if (hadHostedIt && oldRange.getFirstRow() > range.getFirstRow() ||
                                !hadHostedIt && oldRange.getLastRow() < range.getLastRow()) {
                            result = SHIFT_COLUMN_RANGE;
                        }
                    }
                }
            } else if (reference.isAbove(oldRange) && range.containsRange(reference)) {
                if (reference.isAbove(range)) {
                    if (oldRange.getFirstRow() != range.getFirstRow()) {
                        result = SHIFT_COLUMN;
                    } else {
                        result = SHIFT_COLUMN_RANGE;
                    }
                } else if (oldRange.getFirstRow() == range.getFirstRow()) {
                    boolean hadHostedIt = oldRange.containsColumn(reference.getFirstColumn());
                    if (range.intersects(reference)) {
                        if (hadHostedIt) {
                            newArea = new CellRange(reference.getFirstRow(), reference.getLastColumn(), reference.getLastRow(), reference.getLastColumn());
                        } else {
                            newArea = new CellRange(reference.getFirstRow(), reference.getFirstColumn(), reference.getLastRow(), reference.getFirstColumn());
                        }
                        result = SHIFT_MOVE;
                    } else if (hadHostedIt && oldRange.getFirstColumn() > range.getFirstColumn() ||
                            !hadHostedIt && oldRange.getLastColumn() < range.getLastColumn()) {
                        result = SHIFT_COLUMN_RANGE;
                    }
                }
            }
        } else if (nNewSheetIdx == nModSheetIdx && range.intersects(reference)) {
            if (range.coversBox(reference)) {
                result = SHIFT_INSERT;
            } else if (reference.isLeftOf(range)) {
                result = SHIFT_DELETE;
            } else if (reference.isAbove(range)) {
                result = SHIFT_DELETE;
            }
        } else if (disableMemAreas && indexOfCurrentSheet != nNewSheetIdx) {
            useArea3D = 1;
            firstSheet = nModSheetIdx;
            lastSheet = nModSheetIdx;
        }

        switch (result) {
            case SHIFT_ROW:
                // Example: oldRange starting at row 0, column 0 and range starting at row 10,
                // column 2 give distances 10 and 2, so an area of rows 0-1, column 0 becomes rows
                // 10-11, column 2.
                firstRow += diffRow;
                lastRow += diffRow;
                firstColumn += diffColumn;
                lastColumn += diffColumn;
                break;
            case SHIFT_COLUMN: {
                // Keeps only the overlap with the source block and translates it: an area of rows
                // 0-9 against a source of rows 4-6 with a row distance of 10 ends up as rows
                // 14-16.
                CellRange part = RangeUtils.intersect(reference, oldRange);
                firstRow = part.getFirstRow() + diffRow;
                lastRow = part.getLastRow() + diffRow;
                firstColumn = part.getFirstColumn() + diffColumn;
                lastColumn = part.getLastColumn() + diffColumn;
                break;
            }
            case SHIFT_ROW_RANGE: {
                // The part of the area outside the source block, as RangeUtils.subtract returns
                // it, is written with no translation.
                CellRange part = RangeUtils.subtract(reference, oldRange);
                firstRow = part.getFirstRow();
                lastRow = part.getLastRow();
                firstColumn = part.getFirstColumn();
                lastColumn = part.getLastColumn();
                break;
            }
            case SHIFT_COLUMN_RANGE: {
                // The outside part stays where it was, the inside part is translated, and the
                // written area is what RangeUtils.union returns for the two.
                CellRange rest = RangeUtils.subtract(reference, oldRange);
                CellRange moved = RangeUtils.intersect(reference, oldRange);
                moved.setBounds(moved.getFirstRow() + diffRow, moved.getFirstColumn() + diffColumn,
                        moved.getLastRow() + diffRow, moved.getLastColumn() + diffColumn);
                CellRange union = RangeUtils.union(rest, moved);
                firstRow = union.getFirstRow();
                lastRow = union.getLastRow();
                firstColumn = union.getFirstColumn();
                lastColumn = union.getLastColumn();
                break;
            }
            case SHIFT_INSERT:
                // Only sets the flag; the bounds are not used because the token is replaced by
                // writeMemArea's token below.
                deleted = 1;
                break;
            case SHIFT_DELETE: {
                // The part of the area outside the destination block, as RangeUtils.subtract
                // returns it, replaces the area.
                CellRange part = RangeUtils.subtract(reference, range);
                firstRow = part.getFirstRow();
                lastRow = part.getLastRow();
                firstColumn = part.getFirstColumn();
                lastColumn = part.getLastColumn();
                break;
            }
            case SHIFT_MOVE: {
                // The overlap with the source is translated by the block distance, so an overlap
                // of rows 5-8 with a row distance of -3 becomes rows 2-5; it is then joined with
                // the one-line strip chosen earlier through RangeUtils.union.
                CellRange moved = RangeUtils.intersect(oldRange, reference);
                int top = moved.getFirstRow() + diffRow;
                int bottom = moved.getLastRow() + diffRow;
                moved.setBounds(top, moved.getFirstColumn() + diffColumn, bottom, moved.getLastColumn() + diffColumn);
                CellRange union = RangeUtils.union(moved, newArea);
                firstRow = union.getFirstRow();
                lastRow = union.getLastRow();
                firstColumn = union.getFirstColumn();
                lastColumn = union.getLastColumn();
                break;
            }
            default:
                break;
        }

        // The 3-D code is the fixed base 59 plus the offset PtgTypes.classOffset derives from the
        // original code, and the four relative flags travel with the bounds.
        if (useArea3D != 0) {
            // the area now lies on another sheet, so use a 3D area.
            writer.writeRangeFull((byte) (59 + PtgTypes.classOffset(ptg)), firstSheet, lastSheet, firstRow, lastRow, firstColumn, lastColumn,
                    relativeFirstRow, relativeLastRow, relativeFirstColumn, relativeLastColumn, -1);
        } else if (deleted != 0) {
            writer.writeMemArea();
        } else {
            writer.writeAreaFull(ptg, firstRow, lastRow, firstColumn, lastColumn,
                    relativeFirstRow, relativeLastRow, relativeFirstColumn, relativeLastColumn);
        }
    }

    /**
     * Rewrites a 3-D area for a block copy with the same decision tree as relocateAreaToken,
     * except that the sheet tests look for the current or destination sheet inside the area's
     * sheet span.
     */
    private static void relocateArea3DToken(Workbook wb, FormulaWriter reader, FormulaWriter writer,
            byte ptg, int indexOfTargetSheet, int indexOfCurrentSheet,
            CellRange oldRange, int nNewSheetIdx, CellRange range, boolean disableMemAreas) {
        AreaReference reference = new AreaReference();
        reader.readArea3d(reference);

        int firstSheet = reference.getStart();
        int lastSheet = reference.getEnd();
        int firstRow = reference.getFirstRow();
        int lastRow = reference.getLastRow();
        int firstColumn = reference.getFirstColumn();
        int lastColumn = reference.getLastColumn();
        boolean relativeFirstRow = reference.isFrozenPanes();
        boolean relativeLastRow = reference.isRowHeaderShown();
        boolean relativeFirstColumn = reference.isSplitPanes();
        boolean relativeLastColumn = reference.isColumnHeaderShown();

        // When the sheet list reports the value from getColumn as another sheet, the token is
        // re-emitted with its values as read and that value passed through.
        if (wb.getSheetList().isOtherSheet(reference.getColumn())) {
            writer.writeRangeFull(ptg, firstSheet, lastSheet, firstRow, lastRow, firstColumn, lastColumn,
                    relativeFirstRow, relativeLastRow, relativeFirstColumn, relativeLastColumn, reference.getColumn());
            return;
        }

        int diffRow = range.getFirstRow() - oldRange.getFirstRow();
        int diffColumn = range.getFirstColumn() - oldRange.getFirstColumn();
        int deleted = 0;
        boolean sameSheet = indexOfCurrentSheet == nNewSheetIdx;
        int result = SHIFT_NONE;
        CellRange newArea = null;

        // Unlike the plain case, a span of sheets that includes the current sheet counts, so an
        // area over sheets 1-3 with the current sheet 2 is adjusted.
        if (firstSheet <= indexOfCurrentSheet && indexOfCurrentSheet <= lastSheet && oldRange.intersects(reference)) {
            if (!sameSheet) {
                if (oldRange.coversBox(reference)) {
                    result = SHIFT_ROW;
                    if (!disableMemAreas) {
                        // A fully covered area copied to another sheet is re-pointed at the
                        // destination sheet as a single-sheet area, unless disableMemAreas keeps
                        // its sheets.
                        lastSheet = nNewSheetIdx;
                        firstSheet = nNewSheetIdx;
                    }
                } else if (!reference.isLeftOf(oldRange) && !reference.isAbove(oldRange)) {
                    if (disableMemAreas) {
                        result = SHIFT_COLUMN;
                    }
                } else if (disableMemAreas) {
                    result = SHIFT_COLUMN;
                } else {
                    result = SHIFT_ROW_RANGE;
                }
            } else if (oldRange.coversBox(reference)) {
                result = SHIFT_ROW;
            } else if (reference.isLeftOf(oldRange)) {
                if (range.containsColumns(reference)) {
                    if (reference.isLeftOf(range)) {
                        if (oldRange.getFirstColumn() != range.getFirstColumn()) {
                            result = SHIFT_COLUMN;
                        } else {
                            result = SHIFT_COLUMN_RANGE;
                        }
                    } else if (oldRange.getFirstColumn() == range.getFirstColumn()) {
                        boolean hadHostedIt = oldRange.containsRow(reference.getFirstRow());
                        if (range.intersects(reference)) {
                            if (hadHostedIt) {
                                newArea = new CellRange(reference.getLastRow(), reference.getFirstColumn(), reference.getLastRow(), reference.getLastColumn());
                            } else {
                                newArea = new CellRange(reference.getFirstRow(), reference.getFirstColumn(), reference.getFirstRow(), reference.getLastColumn());
                            }
                            result = SHIFT_MOVE;
                        } else if (hadHostedIt && oldRange.getFirstRow() > range.getFirstRow() ||
                                !hadHostedIt && oldRange.getLastRow() < range.getLastRow()) {
                            result = SHIFT_COLUMN_RANGE;
                        }
                    }
                }
            } else if (reference.isAbove(oldRange) && range.containsRange(reference)) {
                if (reference.isAbove(range)) {
                    if (oldRange.getFirstRow() != range.getFirstRow()) {
                        result = SHIFT_COLUMN;
                    } else {
                        result = SHIFT_COLUMN_RANGE;
                    }
                } else if (oldRange.getFirstRow() == range.getFirstRow()) {
                    boolean hadHostedIt = oldRange.containsColumn(reference.getFirstColumn());
                    if (range.intersects(reference)) {
                        if (hadHostedIt) {
                            newArea = new CellRange(reference.getFirstRow(), reference.getLastColumn(), reference.getLastRow(), reference.getLastColumn());
                        } else {
                            newArea = new CellRange(reference.getFirstRow(), reference.getFirstColumn(), reference.getLastRow(), reference.getFirstColumn());
                        }
                        result = SHIFT_MOVE;
                    } else if (hadHostedIt && oldRange.getFirstColumn() > range.getFirstColumn() ||
                            !hadHostedIt && oldRange.getLastColumn() < range.getLastColumn()) {
                        result = SHIFT_COLUMN_RANGE;
                    }
                }
            }
        } else if (firstSheet <= nNewSheetIdx && nNewSheetIdx <= lastSheet && range.intersects(reference)) {
            if (range.coversBox(reference)) {
                result = SHIFT_INSERT;
            } else if (reference.isLeftOf(range)) {
                result = SHIFT_DELETE;
            } else if (reference.isAbove(range)) {
                result = SHIFT_DELETE;
            }
        }

        switch (result) {
            case SHIFT_ROW:
                firstRow += diffRow;
                lastRow += diffRow;
                firstColumn += diffColumn;
                lastColumn += diffColumn;
                break;
            case SHIFT_COLUMN: {
                CellRange part = RangeUtils.intersect(reference, oldRange);
                firstRow = part.getFirstRow() + diffRow;
                lastRow = part.getLastRow() + diffRow;
                firstColumn = part.getFirstColumn() + diffColumn;
                lastColumn = part.getLastColumn() + diffColumn;
                break;
            }
            case SHIFT_ROW_RANGE: {
                CellRange part = RangeUtils.subtract(reference, oldRange);
                firstRow = part.getFirstRow();
                lastRow = part.getLastRow();
                firstColumn = part.getFirstColumn();
                lastColumn = part.getLastColumn();
                break;
            }
            case SHIFT_COLUMN_RANGE: {
                CellRange rest = RangeUtils.subtract(reference, oldRange);
                CellRange moved = RangeUtils.intersect(reference, oldRange);
                moved.setBounds(moved.getFirstRow() + diffRow, moved.getFirstColumn() + diffColumn,
                        moved.getLastRow() + diffRow, moved.getLastColumn() + diffColumn);
                CellRange union = RangeUtils.union(rest, moved);
                firstRow = union.getFirstRow();
                lastRow = union.getLastRow();
                firstColumn = union.getFirstColumn();
                lastColumn = union.getLastColumn();
                break;
            }
            case SHIFT_INSERT:
                deleted = 1;
                break;
            case SHIFT_DELETE: {
                CellRange part = RangeUtils.subtract(reference, range);
                firstRow = part.getFirstRow();
                lastRow = part.getLastRow();
                firstColumn = part.getFirstColumn();
                lastColumn = part.getLastColumn();
                break;
            }
            case SHIFT_MOVE: {
                CellRange moved = RangeUtils.intersect(oldRange, reference);
                int top = moved.getFirstRow() + diffRow;
                int bottom = moved.getLastRow() + diffRow;
                moved.setBounds(top, moved.getFirstColumn() + diffColumn, bottom, moved.getLastColumn() + diffColumn);
                CellRange union = RangeUtils.union(moved, newArea);
                firstRow = union.getFirstRow();
                lastRow = union.getLastRow();
                firstColumn = union.getFirstColumn();
                lastColumn = union.getLastColumn();
                break;
            }
            default:
                break;
        }

        // A fully covered destination area becomes writeMemErr's token; all other cases re-emit
        // the original code with the possibly updated sheets and bounds.
        if (deleted != 0) {
            writer.writeMemErr();
        } else {
            writer.writeRangeFull(ptg, firstSheet, lastSheet, firstRow, lastRow, firstColumn, lastColumn,
                    relativeFirstRow, relativeLastRow, relativeFirstColumn, relativeLastColumn, -1);
        }
    }

    /**
     * Shifts references in place with no end sheet and no start column, passing -1 for both.
     */
    public static void shiftRefsByOffset(Workbook wb, byte data[], int nSheetIdx, int nNewSheetIdx, CellRange range, int offset, boolean flag) {
        shiftRefsByOffsetRange(wb, data, nSheetIdx, -1, -1, nNewSheetIdx, range, offset, flag);
    }

    /**
     * Shifts references in place for rows or columns moved by offset inside range on sheet
     * nNewSheetIdx; flag true shifts rows within range's columns, false shifts columns within
     * range's rows. A positive offset opens space at the range's first row or column, a negative
     * one removes that many rows or columns starting there.
     */
    public static void shiftRefsByOffsetRange(Workbook wb, byte data[], int nSheetIdx, int nEndSheetIdx, int nFromColumnIdx, int nNewSheetIdx, CellRange range, int offset, boolean flag) {

        FormulaWriter reader = new FormulaWriter(wb, data);
        int endPosition = reader.readShort() + 2;
        try {
            while (reader.getOffset() < endPosition) {
                byte ptg = reader.readByte();
                if (PtgTypes.isSize8A(ptg)) {
                    // The same two helpers serve plain and 3-D tokens; the last argument tells
                    // them which read to use and how far back the code byte lies.
                    shiftRefPtgByOffset(reader, nSheetIdx, nEndSheetIdx, nFromColumnIdx, nNewSheetIdx, range, offset, flag, false);
                } else if (PtgTypes.isSize16A(ptg)) {
                    shiftAreaPtgByOffset(reader, nSheetIdx, nEndSheetIdx, nFromColumnIdx, nNewSheetIdx, range, offset, flag, false);
                } else if (PtgTypes.isSize10A(ptg)) {
                    shiftRefPtgByOffset(reader, nSheetIdx, nEndSheetIdx, nFromColumnIdx, nNewSheetIdx, range, offset, flag, true);
                } else if (PtgTypes.isSize18A(ptg)) {
                    shiftAreaPtgByOffset(reader, nSheetIdx, nEndSheetIdx, nFromColumnIdx, nNewSheetIdx, range, offset, flag, true);
                } else if (PtgTypes.isSize2B(ptg)) {
                    reader.skipBytes(2);
                } else {
                    skipPtgOperand(reader, ptg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adjusts one cell reference for the insertion or removal of rows or columns, writing either
     * the new row and column or a changed code byte when the cell falls off the sheet or into the
     * removed space.
     */
    private static void shiftRefPtgByOffset(FormulaWriter reader, int nSheetIdx, int nEndSheetIdx, int nFromColumnIdx, int nNewSheetIdx,
                                            CellRange range, int offset, boolean flag, boolean is3D) {
        AreaReference reference = new AreaReference();
        if (is3D) {
            reader.readArea(reference);
        } else {
            reader.readRange(reference);
        }

        int row = reference.getFirstRow();
        int column = reference.getFirstColumn();
        boolean relativeRow = reference.isFrozenPanes();
        boolean relativeColumn = reference.isSplitPanes();

        boolean isDelete = false;

        int offsetAbs = Math.abs(offset);

        // A plain reference is adjusted only when the formula's sheet nSheetIdx is the edited
        // sheet; a 3-D reference only when it names exactly that one sheet.
        if ((!is3D && nSheetIdx == nNewSheetIdx) ||
                (is3D && reference.getStart() == reference.getEnd() && reference.getStart() == nNewSheetIdx)) {
            if (flag) {
                int firstRow = range.getFirstRow();
                int endRow = firstRow + offsetAbs - 1;
                // Only cells at or below the range's first row and inside its column span move;
                // cells above stay put.
                if (row >= firstRow && range.containsColumn(column)) {
                    if (offset > 0) {
                        row += offset;
                        if (row > reader.getMaxRows()) {
                            isDelete = true;
                        }
                    } else {
                        // Example with range starting at row 5 and offset -3: rows 5-7 are
                        // removed, so a reference to row 6 is marked for deletion, row 9 becomes
                        // row 6, and row 4 is untouched.
                        if (firstRow <= row && endRow >= row) {
                            isDelete = true;
                        } else {
                            row += offset;
                            if (0 > row) {
                                isDelete = true;
                            }
                        }
                    }
                }
            } else {
                int firstColumn = range.getFirstColumn();
                int endColumn = firstColumn + offsetAbs - 1;
                if (column >= firstColumn && range.containsRow(row)) {
                    if (offset > 0) {
                        // A positive offset pushes the column right; a result past the sheet's
                        // maximum column marks the reference for deletion.
                        column += offset;
                        if (column > reader.getMaxCols()) {
                            isDelete = true;
                        }
                    } else {
                        if (firstColumn <= column && endColumn >= column) {
                            isDelete = true;
                        } else {
                            column += offset;
                            if (0 > column) {
                                isDelete = true;
                            }
                        }
                    }
                }
            }
        }

        // A dropped reference keeps its operand bytes; only the code byte, 11 bytes back for a 3-D
        // token and 9 for a plain one, is replaced by the fixed codes shown, and the cursor then
        // returns to the end of the operand.
        if (isDelete) {
            if (is3D) {
                reader.skipBytes(-11);
                reader.writeByte((byte) 60);
                reader.skipBytes(10);
            } else {
                reader.skipBytes(-9);
                reader.writeByte((byte) 0x2a);
                reader.skipBytes(8);
            }
        } else {
            // The row and column occupy the last 8 bytes of both operand sizes, so stepping back 8
            // works for plain and 3-D tokens alike.
            reader.skipBytes(-8);
            reader.writeFlaggedPair(row, column, relativeRow, relativeColumn);
        }
    }

    /**
     * Adjusts one area for rows or columns inserted or removed inside range, stretching,
     * shrinking, trimming or dropping it as the moved block requires.
     */
    private static void shiftAreaPtgByOffset(FormulaWriter reader, int nSheetIdx, int nEndSheetIdx, int nFromColumnIdx, int nNewSheetIdx,
                                             CellRange range, int offset, boolean flag, boolean is3D) {
        AreaReference reference = new AreaReference();
        if (is3D) {
            reader.readArea3d(reference);
        } else {
            reader.readRangeFull(reference);
        }

        int firstRow = reference.getFirstRow();
        int lastRow = reference.getLastRow();
        int firstColumn = reference.getFirstColumn();
        int lastColumn = reference.getLastColumn();
        boolean relativeFirstRow = reference.isFrozenPanes();
        boolean relativeLastRow = reference.isRowHeaderShown();
        boolean relativeFirstColumn = reference.isSplitPanes();
        boolean relativeLastColumn = reference.isColumnHeaderShown();

        boolean isDelete = false;

        // Same sheet test as shiftRefPtgByOffset: the formula's own sheet for plain areas, a
        // single matching sheet for 3-D areas.
        if ((!is3D && nSheetIdx == nNewSheetIdx) ||
                (is3D && reference.getStart() == reference.getEnd() && reference.getStart() == nNewSheetIdx)) {
            if (flag) {
                int firstRowIdx = range.getFirstRow();
                int endRow = firstRowIdx + Math.abs(offset) - 1;
                // Rows move only for areas whose columns lie inside the range's columns, and an
                // area spanning rows 0 to the maximum keeps its rows because it already covers
                // every row.
                if (range.containsColumnRange(firstColumn, lastColumn) &&
                        (firstRow != 0 || lastRow != reader.getMaxRows())) {
                    int firstRow2 = range.getFirstRow();
                    // Insert example with range starting at row 5 and offset 2: an area of rows
                    // 3-6 becomes rows 3-8, an area of rows 6-7 becomes rows 8-9, and a last row
                    // pushed past the maximum is clamped to it.
                    if (offset > 0) {
                        if (firstRow >= firstRow2) {
                            firstRow += offset;
                            if (firstRow > reader.getMaxRows()) {
                                isDelete = true;
                            }
                        }
                        if (lastRow >= firstRow2) {
                            lastRow += offset;
                            if (lastRow > reader.getMaxRows()) {
                                lastRow = reader.getMaxRows();
                            }
                        }
                    } else {
                        // endRowIdx is the first row after the removed block. Example with start 5
                        // and offset -3 (rows 5-7 removed, endRowIdx 8): rows 6-7 are dropped,
                        // rows 6-10 become 5-7, rows 2-6 become 2-4, and rows 2-9 become 2-6.
                        int endRowIdx = -offset + firstRow2;
                        if (firstRow >= firstRow2) {
                            if (lastRow < endRowIdx) {
                                isDelete = true;
                            } else {
                                if (firstRow < endRowIdx) {
                                    firstRow = firstRow2;
                                    lastRow += offset;
                                } else {
                                    firstRow += offset;
                                    lastRow += offset;
                                }
                            }
                        } else {
                            if (lastRow >= firstRow2) {
                                if (lastRow >= endRowIdx) {
                                    lastRow += offset;
                                } else {
                                    lastRow = firstRow2 - 1;
                                }
                            }
                        }
                    }
                } else {
                    // For areas whose columns are not inside the range, or that cover every row, a
                    // removal whose rows cover the whole area trims columns instead: if the
                    // range's columns cover the area from its left side, the area starts after
                    // them or is dropped when they also reach its right side; otherwise the area
                    // ends before them when they reach its right side.
                    if ((firstRowIdx <= firstRow && endRow >= lastRow && offset <= 0)) {
                        if (range.getFirstColumn() <= firstColumn) {
                            if (range.getLastColumn() >= lastColumn) {
                                isDelete = true;
                            } else {
                                firstColumn = range.getLastColumn() + 1;
                            }
                        } else {
                            if (range.getLastColumn() >= lastColumn) {
                                lastColumn = range.getFirstColumn() - 1;
                            }
                        }
                    }
                }
            } else {
                // The column shift mirrors the row shift above, with rows and columns exchanged
                // and the sheet's maximum column as the limit.
                int first = range.getFirstColumn();
                int end = first + Math.abs(offset) - 1;
                if (range.containsRows(firstRow, lastRow) &&
                        (firstColumn != 0 || lastColumn != reader.getMaxCols())) {
                    int first2 = range.getFirstColumn();
                    if (offset > 0) {
                        if (firstColumn >= first2) {
                            firstColumn += offset;
                            if (firstColumn > reader.getMaxCols()) {
                                isDelete = true;
                            }
                        }
                        if (lastColumn >= first2) {
                            lastColumn += offset;
                            if (lastColumn > reader.getMaxCols()) {
                                lastColumn = reader.getMaxCols();
                            }
                        }
                    } else {
                        int endColumnIdx = -offset + first2;
                        if (firstColumn >= first2) {
                            if (lastColumn < endColumnIdx) {
                                isDelete = true;
                            } else {
                                if (firstColumn < endColumnIdx) {
                                    firstColumn = first2;
                                    lastColumn += offset;
                                } else {
                                    firstColumn += offset;
                                    lastColumn += offset;
                                }
                            }
                        } else {
                            if (lastColumn >= first2) {
                                if (lastColumn >= endColumnIdx) {
                                    lastColumn += offset;
                                } else {
                                    lastColumn = first2 - 1;
                                }
                            }
                        }
                    }
                } else {
                    // Mirror of the row case: a removal whose columns cover the whole area trims
                    // its rows from the top or the bottom, or drops it when both ends are covered.
                    if ((first <= firstColumn && end >= lastColumn && offset <= 0)) {
                        if (range.getFirstRow() <= firstRow) {
                            if (range.getLastRow() >= lastRow) {
                                isDelete = true;
                            } else {
                                firstRow = range.getLastRow() + 1;
                            }
                        } else {
                            if (range.getLastRow() >= lastRow) {
                                lastRow = range.getFirstRow() - 1;
                            }
                        }
                    }
                }
            }
        }

        // For a dropped area the code byte sits 19 bytes back for a 3-D token and 17 for a plain
        // one; the operand bytes are left as they were.
        if (isDelete) {
            if (is3D) {
                reader.skipBytes(-19);
                reader.writeByte((byte) 61);
                reader.skipBytes(18);
            } else {
                reader.skipBytes(-17);
                reader.writeByte((byte) 0x2b);
                reader.skipBytes(16);
            }
        } else {
            // The four bounds fill the last 16 bytes of both area sizes, so one step back of 16
            // serves both.
            reader.skipBytes(-16);
            reader.writeFlaggedQuad(firstRow, lastRow, firstColumn, lastColumn, relativeFirstRow, relativeLastRow, relativeFirstColumn, relativeLastColumn);
        }
    }

    /**
     * Offsets the relative parts of every reference in place and then makes sure the result still
     * fits the sheet; single cells go through shiftRelativeRef with no transposition, areas
     * through clipRefPtgToSheet.
     */
    public static final void clipRefsToSheet(Workbook wb, byte data[], int columnOffset, int rowOffset) {
        FormulaWriter fAdapter = new FormulaWriter(wb, data);
        int endPosition = fAdapter.readShort() + 2;
        try {
            while (fAdapter.getOffset() < endPosition) {
                byte ptg = fAdapter.readByte();
                if (PtgTypes.isSize8A(ptg)) {
                    shiftRelativeRef(wb.getSheetList(), fAdapter, 0, 0, columnOffset, rowOffset, false, false);
                } else if (PtgTypes.isSize16A(ptg)) {
                    clipRefPtgToSheet(fAdapter, columnOffset, rowOffset, false);
                } else if (PtgTypes.isSize10A(ptg)) {
                    shiftRelativeRef(wb.getSheetList(), fAdapter, 0, 0, columnOffset, rowOffset, true, false);
                } else if (PtgTypes.isSize18A(ptg)) {
                    clipRefPtgToSheet(fAdapter, columnOffset, rowOffset, true);
                } else if (PtgTypes.isSize2B(ptg)) {
                    fAdapter.skipBytes(2);
                } else {
                    skipPtgOperand(fAdapter, ptg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offsets the relative bounds of one area and clips the result to the sheet; the direction of
     * the clip depends only on the sign of each offset.
     */
    public static final void clipRefPtgToSheet(FormulaWriter fAdapter, int columnOffset, int rowOffset, boolean is3D) {
        AreaReference reference = new AreaReference();
        if (is3D) {
            fAdapter.readArea3d(reference);
        } else {
            fAdapter.readRangeFull(reference);
        }

        int firstRow = reference.getFirstRow();
        int lastRow = reference.getLastRow();
        int firstColumn = reference.getFirstColumn();
        int lastColumn = reference.getLastColumn();
        boolean relativeFirstRow = reference.isFrozenPanes();
        boolean relativeLastRow = reference.isRowHeaderShown();
        boolean relativeFirstColumn = reference.isSplitPanes();
        boolean relativeLastColumn = reference.isColumnHeaderShown();

        // Absolute bounds are left untouched, so a partly absolute area can stretch or shrink when
        // it is offset.
        if (relativeFirstRow) {
            firstRow += rowOffset;
        }
        if (relativeLastRow) {
            lastRow += rowOffset;
        }
        if (relativeFirstColumn) {
            firstColumn += columnOffset;
        }
        if (relativeLastColumn) {
            lastColumn += columnOffset;
        }

        boolean isDelete = false;

        // Example with a positive rowOffset of 3 on relative rows: rows max-4 to max-2 become
        // max-1 to max+1 and the last row is clamped to max, while rows max-1 to max start past
        // the maximum and the area is dropped.
        if (rowOffset > 0) {
            if (firstRow > fAdapter.getMaxRows()) {
                isDelete = true;
            } else {
                if (lastRow > fAdapter.getMaxRows()) {
                    lastRow = fAdapter.getMaxRows();
                }
            }
        } else {
            // With a zero or negative offset the lower edge is checked instead: rows 1-5 with an
            // offset of -2 become -1 to 3 and start at 0, while an area ending above row 0 is
            // dropped.
            if (lastRow < 0) {
                isDelete = true;
            } else {
                if (firstRow < 0) {
                    firstRow = 0;
                }
            }
        }

        if (columnOffset > 0) {
            if (firstColumn > fAdapter.getMaxCols()) {
                isDelete = true;
            } else {
                if (lastColumn > fAdapter.getMaxCols()) {
                    lastColumn = fAdapter.getMaxCols();
                }
            }
        } else {
            if (lastColumn < 0) {
                isDelete = true;
            } else {
                if (firstColumn < 0) {
                    firstColumn = 0;
                }
            }
        }

        if (isDelete) {
            if (is3D) {
                fAdapter.skipBytes(-19);
                fAdapter.writeByte((byte) 0x3d);
                fAdapter.skipBytes(18);
            } else {
                fAdapter.skipBytes(-17);
                fAdapter.writeByte((byte) 0x2b);
                fAdapter.skipBytes(16);
            }
        } else {
            boolean writeFirstRow = relativeFirstRow, writeFirstColumn = relativeFirstColumn, writeLastRow = relativeLastRow, writeLastColumn = relativeLastColumn;

            // reversed bounds: swap the flags and rewrite both ends
            if (firstRow > lastRow) {
                boolean swap = relativeLastRow;
                relativeLastRow = relativeFirstRow;
                relativeFirstRow = swap;
                writeFirstRow = true;
                writeLastRow = true;
            }

            if (firstColumn > lastColumn) {
                boolean swap = relativeLastColumn;
                relativeLastColumn = relativeFirstColumn;
                relativeFirstColumn = swap;
                writeFirstColumn = true;
                writeLastColumn = true;
            }

            // Each bound is a 4-byte slot in the last 16 bytes; only relative bounds, or both ends
            // of a reversed pair, are rewritten, and the others are stepped over so the cursor
            // still finishes at the end of the operand.
            fAdapter.skipBytes(-16);
            if (writeFirstRow) {
                fAdapter.writeFlagged(firstRow, relativeFirstRow);
            } else {
                fAdapter.skipBytes(4);
            }

            if (writeLastRow) {
                fAdapter.writeFlagged(lastRow, relativeLastRow);
            } else {
                fAdapter.skipBytes(4);
            }

            if (writeFirstColumn) {
                fAdapter.writeFlagged(firstColumn, relativeFirstColumn);
            } else {
                fAdapter.skipBytes(4);
            }

            if (writeLastColumn) {
                fAdapter.writeFlagged(lastColumn, relativeLastColumn);
            } else {
                fAdapter.skipBytes(4);
            }
        }
    }

    /**
     * Offsets relative references in place for a formula copied from srcRow, srcColumn by the
     * given offsets; with transpose each reference's distance from the source cell is swapped
     * between rows and columns.
     */
    public static final void shiftRelativeRefs(Workbook wb, byte[] data, int srcRow, int srcColumn, int columnOffset, int rowOffset, boolean transpose) {
        FormulaWriter fAdapter = new FormulaWriter(wb, data);
        int endPosition = fAdapter.readShort() + 2;
        try {
            while (fAdapter.getOffset() < endPosition) {
                byte ptg = fAdapter.readByte();
                if (PtgTypes.isSize8A(ptg)) {
                    shiftRelativeRef(wb.getSheetList(), fAdapter, srcRow, srcColumn, columnOffset, rowOffset, false, transpose);
                } else if (PtgTypes.isSize16A(ptg)) {
                    shiftRelativeArea(wb.getSheetList(), fAdapter, srcRow, srcColumn, columnOffset, rowOffset, false, transpose);
                } else if (PtgTypes.isSize10A(ptg)) {
                    shiftRelativeRef(wb.getSheetList(), fAdapter, srcRow, srcColumn, columnOffset, rowOffset, true, transpose);
                } else if (PtgTypes.isSize18A(ptg)) {
                    shiftRelativeArea(wb.getSheetList(), fAdapter, srcRow, srcColumn, columnOffset, rowOffset, true, transpose);
                } else if (PtgTypes.isSize2B(ptg)) {
                    fAdapter.skipBytes(2);
                } else {
                    skipPtgOperand(fAdapter, ptg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offsets one cell reference and either writes back its relative parts or replaces its code
     * byte when the result falls outside the sheet.
     */
    private static void shiftRelativeRef(RangeList2 sheetList, FormulaWriter fAdapter, int srcRow, int srcColumn,
            int columnOffset, int rowOffset, boolean is3D, boolean transpose) {
        AreaReference reference = new AreaReference();
        if (is3D) {
            fAdapter.readArea(reference);
            // A 3-D reference to another sheet is left as it is; its operand has already been
            // read, so returning here leaves the cursor at the next token.
            if (sheetList.isOtherSheet(reference.getColumn())) {
                return;
            }
        } else {
            fAdapter.readRange(reference);
        }

        int row = reference.getFirstRow();
        int column = reference.getFirstColumn();
        boolean relativeRow = reference.isFrozenPanes();
        boolean relativeColumn = reference.isSplitPanes();

        // The offsets are rewritten so that the new position is the source cell plus the offsets
        // plus the swapped distances. Example: source (2,3), offsets 10 rows and 20 columns,
        // reference (3,6): distances 1 and 3, so the new row is 2+10+3 = 15 and the new column
        // 3+20+1 = 24, when both parts are relative.
        if (transpose) {
            int rowDistance = row - srcRow;
            int columnDistance = column - srcColumn;
            columnOffset = columnOffset - columnDistance + rowDistance;
            rowOffset = rowOffset - rowDistance + columnDistance;
        }

        if (relativeRow) {
            row += rowOffset;
        }
        if (relativeColumn) {
            column += columnOffset;
        }

        // Only relative parts are rewritten; an absolute part keeps its bytes and is stepped over
        // 4 bytes at a time.
        if (row >= 0 && row <= fAdapter.getMaxRows() && column >= 0 && column <= fAdapter.getMaxCols()) {
            fAdapter.skipBytes(-8);
            if (relativeRow) {
                fAdapter.writeFlagged(row, relativeRow);
            } else {
                fAdapter.skipBytes(4);
            }
            if (relativeColumn) {
                fAdapter.writeFlagged(column, relativeColumn);
            } else {
                fAdapter.skipBytes(4);
            }
        } else if (is3D) {
            fAdapter.skipBytes(-11);
            fAdapter.writeByte((byte) 60);
            fAdapter.skipBytes(10);
        } else {
            fAdapter.skipBytes(-9);
            fAdapter.writeByte((byte) 42);
            fAdapter.skipBytes(8);
        }
    }

    /**
     * Offsets one area and writes back its relative bounds, or replaces its code byte when any
     * bound becomes negative; bounds above the sheet maximum are not checked here.
     */
    private static void shiftRelativeArea(RangeList2 sheetList, FormulaWriter fAdapter, int srcRow, int srcColumn,
            int columnOffset, int rowOffset, boolean is3D, boolean transpose) {
        AreaReference reference = new AreaReference();
        if (is3D) {
            fAdapter.readArea3d(reference);
            if (sheetList.isOtherSheet(reference.getColumn())) {
                return;
            }
        } else {
            fAdapter.readRangeFull(reference);
        }

        int firstRow = reference.getFirstRow();
        int lastRow = reference.getLastRow();
        int firstColumn = reference.getFirstColumn();
        int lastColumn = reference.getLastColumn();
        boolean relativeFirstRow = reference.isFrozenPanes();
        boolean relativeLastRow = reference.isRowHeaderShown();
        boolean relativeFirstColumn = reference.isSplitPanes();
        boolean relativeLastColumn = reference.isColumnHeaderShown();

        int firstRowOffset;
        int firstColumnOffset;
        int lastRowOffset;
        int lastColumnOffset;
        // The first corner is moved like a transposed cell, and the last corner is placed so the
        // new height equals the old width and the new width the old height. Example: source (0,0),
        // zero offsets, area rows 0-1, columns 0-3 gives last-corner offsets of 2 and -2, so the
        // area becomes rows 0-3, columns 0-1.
        if (transpose) {
            int rowDistance = firstRow - srcRow;
            int columnDistance = firstColumn - srcColumn;
            int height = lastRow - firstRow;
            int width = lastColumn - firstColumn;
            firstRowOffset = rowOffset + columnDistance - rowDistance;
            firstColumnOffset = columnOffset + rowDistance - columnDistance;
            lastRowOffset = firstRowOffset - height + width;
            lastColumnOffset = firstColumnOffset - width + height;
        } else {
            lastRowOffset = rowOffset;
            firstRowOffset = rowOffset;
            lastColumnOffset = columnOffset;
            firstColumnOffset = columnOffset;
        }

        if (relativeFirstRow) {
            firstRow += firstRowOffset;
        }
        if (relativeLastRow) {
            lastRow += lastRowOffset;
        }
        if (relativeFirstColumn) {
            firstColumn += firstColumnOffset;
        }
        if (relativeLastColumn) {
            lastColumn += lastColumnOffset;
        }

        // Only a negative bound invalidates the area; the writes that follow use the same slot
        // layout as clipRefPtgToSheet.
        if (firstRow >= 0 && firstColumn >= 0 && lastRow >= 0 && lastColumn >= 0) {
            boolean writeFirstRow = relativeFirstRow;
            boolean writeFirstColumn = relativeFirstColumn;
            boolean writeLastRow = relativeLastRow;
            boolean writeLastColumn = relativeLastColumn;

            // reversed bounds: swap the flags and rewrite both ends
            if (firstRow > lastRow) {
                boolean swap = relativeLastRow;
                relativeLastRow = relativeFirstRow;
                relativeFirstRow = swap;
                writeFirstRow = true;
                writeLastRow = true;
            }
            if (firstColumn > lastColumn) {
                boolean swap = relativeLastColumn;
                relativeLastColumn = relativeFirstColumn;
                relativeFirstColumn = swap;
                writeFirstColumn = true;
                writeLastColumn = true;
            }

            fAdapter.skipBytes(-16);
            if (writeFirstRow) {
                fAdapter.writeFlagged(firstRow, relativeFirstRow);
            } else {
                fAdapter.skipBytes(4);
            }
            if (writeLastRow) {
                fAdapter.writeFlagged(lastRow, relativeLastRow);
            } else {
                fAdapter.skipBytes(4);
            }
            if (writeFirstColumn) {
                fAdapter.writeFlagged(firstColumn, relativeFirstColumn);
            } else {
                fAdapter.skipBytes(4);
            }
            if (writeLastColumn) {
                fAdapter.writeFlagged(lastColumn, relativeLastColumn);
            } else {
                fAdapter.skipBytes(4);
            }
        } else if (is3D) {
            fAdapter.skipBytes(-19);
            fAdapter.writeByte((byte) 61);
            fAdapter.skipBytes(18);
        } else {
            fAdapter.skipBytes(-17);
            fAdapter.writeByte((byte) 43);
            fAdapter.skipBytes(16);
        }
    }

    /**
     * Rewrites references on sheetIndex that fall inside range so they point at range itself:
     * cells collapse to its top-left corner and areas are widened or replaced. A null array is
     * ignored.
     */
    public static final void snapRefsToRange(Workbook wb, byte[] data, int sheetIndex, CellRange range) {
        if (data == null) {
            return;
        }
        FormulaWriter fAdapter = new FormulaWriter(wb, data);
        int endPosition = fAdapter.readShort() + 2;
        try {
            while (fAdapter.getOffset() < endPosition) {
                byte ptg = fAdapter.readByte();
                if (PtgTypes.isSize8A(ptg)) {
                    // The sheet index is narrowed to short to match the refSheet values the
                    // helpers compare it with.
                    snapRefToRange(fAdapter, (short) sheetIndex, range, false);
                } else if (PtgTypes.isSize16A(ptg)) {
                    snapAreaToRange(fAdapter, (short) sheetIndex, range, false);
                } else if (PtgTypes.isSize10A(ptg)) {
                    snapRefToRange(fAdapter, (short) sheetIndex, range, true);
                } else if (PtgTypes.isSize18A(ptg)) {
                    snapAreaToRange(fAdapter, (short) sheetIndex, range, true);
                } else if (PtgTypes.isSize2B(ptg)) {
                    fAdapter.skipBytes(2);
                } else {
                    skipPtgOperand(fAdapter, ptg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A plain reference is taken to be on sheetIndex, a 3-D one only when it names a single sheet;
     * a span of sheets gets -1 as its sheet.
     */
    private static void snapRefToRange(FormulaWriter fAdapter, short sheetIndex, CellRange range, boolean is3D) {
        AreaReference reference = new AreaReference();
        short refSheet;
        if (is3D) {
            fAdapter.readArea(reference);
            if (reference.getStart() == reference.getEnd()) {
                refSheet = (short) reference.getStart();
            } else {
                refSheet = -1;
            }
        } else {
            fAdapter.readRange(reference);
            refSheet = sheetIndex;
        }

        int row = reference.getFirstRow();
        int column = reference.getFirstColumn();
        boolean relativeRow = reference.isFrozenPanes();
        boolean relativeColumn = reference.isSplitPanes();

        // A covered cell is rewritten to the range's first row and column with its original
        // relative flags, so the formula ends up pointing at the range's top-left cell.
        if (refSheet == sheetIndex && range.coversCell(row, column)) {
            int newRow = range.getFirstRow();
            int newColumn = range.getFirstColumn();
            fAdapter.skipBytes(-8);
            fAdapter.writeFlaggedPair(newRow, newColumn, relativeRow, relativeColumn);
        }
    }

    /**
     * Widens or replaces one area that touches range on sheetIndex; areas on other sheets, and
     * areas with no overlap, are left as they are.
     */
    private static void snapAreaToRange(FormulaWriter fAdapter, short sheetIndex, CellRange range, boolean is3D) {
        AreaReference reference = new AreaReference();
        short refSheet;
        if (is3D) {
            fAdapter.readArea3d(reference);
            if (reference.getStart() == reference.getEnd()) {
                refSheet = (short) reference.getStart();
            } else {
                refSheet = -1;
            }
        } else {
            fAdapter.readRangeFull(reference);
            refSheet = sheetIndex;
        }

        int firstRow = reference.getFirstRow();
        int lastRow = reference.getLastRow();
        int firstColumn = reference.getFirstColumn();
        int lastColumn = reference.getLastColumn();
        boolean relativeFirstRow = reference.isFrozenPanes();
        boolean relativeLastRow = reference.isRowHeaderShown();
        boolean relativeFirstColumn = reference.isSplitPanes();
        boolean relativeLastColumn = reference.isColumnHeaderShown();

        if (refSheet == sheetIndex) {
            // An area lying wholly inside range is replaced by the range's full bounds, keeping
            // its own relative flags.
            if (range.coversBounds(firstRow, firstColumn, lastRow, lastColumn)) {
                int newFirstRow = range.getFirstRow();
                int newFirstColumn = range.getFirstColumn();
                int newLastRow = range.getLastRow();
                int newLastColumn = range.getLastColumn();
                fAdapter.skipBytes(-16);
                fAdapter.writeFlaggedQuad(newFirstRow, newLastRow, newFirstColumn, newLastColumn,
                        relativeFirstRow, relativeLastRow, relativeFirstColumn, relativeLastColumn);
            } else if (range.overlapsBox(firstRow, firstColumn, lastRow, lastColumn)) {
                CellRange overlap = new CellRange();
                overlap.setIntersection(reference, range);
                // When the overlap spans all of the area's rows, the area's columns are widened to
                // cover the range's columns too. Example: area rows 2-3, columns 1-2 against range
                // rows 0-5, columns 2-4 becomes rows 2-3, columns 1-4.
                if (overlap.equalsRowRange(firstRow, lastRow)) {
                    int min = Math.min(range.getFirstColumn(), firstColumn);
                    int max = Math.max(range.getLastColumn(), lastColumn);
                    fAdapter.skipBytes(-16);
                    fAdapter.writeFlaggedQuad(firstRow, lastRow, min, max,
                            relativeFirstRow, relativeLastRow, relativeFirstColumn, relativeLastColumn);
                } else if (overlap.equalsColumnRange(firstColumn, lastColumn)) {
                    int min = Math.min(range.getFirstRow(), firstRow);
                    int max = Math.max(range.getLastRow(), lastRow);
                    fAdapter.skipBytes(-16);
                    fAdapter.writeFlaggedQuad(min, max, firstColumn, lastColumn,
                            relativeFirstRow, relativeLastRow, relativeFirstColumn, relativeLastColumn);
                }
            }
        }
    }

    /**
     * Advances past the operand of a token with no cell reference; a code that matches no group is
     * treated as having no operand.
     */
    private static void skipPtgOperand(FormulaWriter fAdapter, byte ptg) {
        if (PtgTypes.isReservedType(ptg)) {
            // Token 23 stores its own operand length in a leading short, which is read and then
            // skipped.
            if (ptg == 23) {
                fAdapter.skipBytes(fAdapter.readShort());
            } else if (ptg == 28 || ptg == 29) {
                fAdapter.skipBytes(1);
            } else if (ptg == 30) {
                fAdapter.skipBytes(2);
            } else if (ptg == 31) {
                fAdapter.skipBytes(8);
            }
        } else if (ptg == 25) {
            // For token 25, sub-code 4 is followed by a count c and (c + 1) * 2 more bytes, so c =
            // 2 skips 6 after the count; any other sub-code has two more bytes.
            if (fAdapter.readByte() == 4) {
                fAdapter.skipBytes((fAdapter.readShort() + 1) * 2);
            } else {
                fAdapter.skipBytes(2);
            }
        } else if (PtgTypes.isSize2A(ptg)) {
            fAdapter.skipBytes(2);
        } else if (PtgTypes.isSize3(ptg)) {
            fAdapter.skipBytes(3);
        } else if (PtgTypes.isSize7(ptg)) {
            fAdapter.skipBytes(7);
        } else if (PtgTypes.isSize4A(ptg)) {
            fAdapter.skipBytes(4);
        } else if (PtgTypes.isSize2C(ptg)) {
            fAdapter.skipBytes(2);
        } else if (PtgTypes.isSize8B(ptg)) {
            fAdapter.skipBytes(8);
        } else if (PtgTypes.isSize10B(ptg)) {
            fAdapter.skipBytes(10);
        }
    }

    /**
     * A wider skip table than skipPtgOperand that also steps over the plain and 3-D reference
     * sizes; it is used by the loops that handle only 10 and 18-byte tokens themselves.
     */
    public static void skipAttrOperand(FormulaWriter fAdapter, byte ptg) throws Exception {
        if (PtgTypes.isReservedType(ptg)) {
            skipReservedOperand(fAdapter, ptg);
        } else if (ptg == 25) {
            skipAttr(fAdapter);
        } else if (PtgTypes.isSize7(ptg)) {
            fAdapter.skipBytes(7);
        } else if (PtgTypes.isSize2A(ptg)) {
            fAdapter.skipBytes(2);
        } else if (PtgTypes.isSize3(ptg)) {
            fAdapter.skipBytes(3);
        } else if (PtgTypes.isSize2B(ptg)) {
            fAdapter.skipBytes(2);
        } else if (PtgTypes.isSize8A(ptg)) {
            fAdapter.skipBytes(8);
        } else if (PtgTypes.isSize16A(ptg)) {
            fAdapter.skipBytes(16);
        } else if (PtgTypes.isSize2C(ptg)) {
            fAdapter.skipBytes(2);
        } else if (PtgTypes.isMemErr(ptg)) {
            if (DebugFlags.enabled) {
                System.out.println("not implemented => PtgMemErr");
            }
        } else if (PtgTypes.isMemNoMem(ptg)) {
            if (DebugFlags.enabled) {
                System.out.println("not implemented => PtgMemNoMem");
            }
        } else if (PtgTypes.isMemFunc(ptg)) {
            if (DebugFlags.enabled) {
                System.out.println("not implemented => PtgMemFunc");
            }
        } else if (PtgTypes.isSize8B(ptg)) {
            fAdapter.skipBytes(8);
        } else if (PtgTypes.isSize16B(ptg)) {
            fAdapter.skipBytes(16);
        } else if (PtgTypes.isRefN(ptg)) {
            if (DebugFlags.enabled) {
                System.out.println("not implemented => ptgRefN");
            }
        } else if (PtgTypes.isAreaN(ptg)) {
            if (DebugFlags.enabled) {
                System.out.println("not implemented => PtgAreaN");
            }
        } else if (PtgTypes.isMemAreaN(ptg)) {
            if (DebugFlags.enabled) {
                System.out.println("not implemented => PtgMemAreaN");
            }
        } else if (PtgTypes.isMemNoMemN(ptg)) {
            if (DebugFlags.enabled) {
                System.out.println("not implemented => PtgMemNoMemN");
            }
        } else if (PtgTypes.isSize4B(ptg)) {
            fAdapter.skipBytes(4);
        } else if (PtgTypes.isSize10A(ptg)) {
            fAdapter.skipBytes(10);
        } else if (PtgTypes.isSize18A(ptg)) {
            fAdapter.skipBytes(18);
        } else if (PtgTypes.isSize10B(ptg)) {
            fAdapter.skipBytes(10);
        } else if (PtgTypes.isSize18B(ptg)) {
            fAdapter.skipBytes(18);
        } else if (DebugFlags.enabled && (ptg < 1 || ptg > 27) && DebugFlags.enabled) {
            System.out.println("not implemented =>" + Integer.toHexString(ptg));
        }
    }

    /**
     * Same handling of the reserved codes as skipPtgOperand: a length-prefixed body for 23, fixed
     * sizes of 1, 2 and 8 bytes for 28 to 31.
     */
    private static void skipReservedOperand(FormulaWriter fAdapter, byte ptg) {
        if (ptg == 23) {
            fAdapter.skipBytes(fAdapter.readShort());
        } else if (ptg == 28 || ptg == 29) {
            fAdapter.skipBytes(1);
        } else if (ptg == 30) {
            fAdapter.skipBytes(2);
        } else if (ptg == 31) {
            fAdapter.skipBytes(8);
        }
    }

    /**
     * Reads the sub-code that follows token 25 and skips the rest of its operand: (c + 1) * 2
     * bytes after a count c for sub-code 4, two bytes otherwise.
     */
    private static void skipAttr(FormulaWriter fAdapter) {
        if (fAdapter.readByte() == 4) {
            fAdapter.skipBytes((fAdapter.readShort() + 1) * 2);
        } else {
            fAdapter.skipBytes(2);
        }
    }

    // turns relative RefN/AreaN tokens into plain Ref/Area tokens anchored at the given cell
    public static final byte[] resolveRelativeRefs(Workbook wb, byte[] data, int baseRow, int baseColumn) {
        // The array is edited in place and then returned through the writer's getBuffer; unlike
        // the other loops there is no catch around the whole walk, only around the skip of
        // non-relative tokens.
        FormulaWriter fAdapter = new FormulaWriter(wb, data);
        int endPosition = fAdapter.readShort() + 2;
        while (fAdapter.getOffset() < endPosition) {
            byte ptg = fAdapter.readByte();
            if (PtgTypes.isRefN(ptg)) {
                // The operand is read as four shorts: row, a word whose top bit marks the row
                // relative, a word whose low byte is the column, and a word whose top bit marks
                // the column relative.
                short rowValue = fAdapter.readShort();
                boolean rowRelative = (fAdapter.readShort() & 0x8000) == 32768;
                byte columnValue = (byte) fAdapter.readShort();
                boolean columnRelative = (fAdapter.readShort() & 0x8000) == 32768;
                // A relative part is offset by the base cell, an absolute part is kept. Example
                // with base row 10 and base column 2: a relative row of -1 becomes 9 and a
                // relative column of 3 becomes 5.
                short newRow = rowRelative ? (short) (baseRow + rowValue) : rowValue;
                byte newColumn = columnRelative ? (byte) (baseColumn + columnValue) : columnValue;
                // Steps back over the 8 operand bytes and the code byte, then writes a new code
                // chosen from the three code pairs shown, followed by the resolved values.
                fAdapter.skipBytes(-9);
                if (ptg == 44) {
                    fAdapter.writeByte((byte) 36);
                } else if (ptg == 76) {
                    fAdapter.writeByte((byte) 68);
                } else if (ptg == 108) {
                    fAdapter.writeByte((byte) 100);
                }
                fAdapter.writeShort(newRow);
                fAdapter.writeShort((short) (rowRelative ? 32768 : 0));
                fAdapter.writeByte(newColumn);
                // The column is written as one byte and the byte after it is skipped, so the high
                // byte of the column word keeps its old value.
                fAdapter.skipBytes(1);
                fAdapter.writeShort((short) (columnRelative ? 32768 : 0));
                continue;
            }
            if (PtgTypes.isAreaN(ptg)) {
                // An area operand is read as eight shorts, value and flag word for first row, last
                // row, first column and last column, in that order.
                short firstRowValue = fAdapter.readShort();
                boolean firstRowRelative = (fAdapter.readShort() & 0x8000) == 32768;
                short lastRowValue = fAdapter.readShort();
                boolean lastRowRelative = (fAdapter.readShort() & 0x8000) == 32768;
                byte firstColumnValue = (byte) fAdapter.readShort();
                boolean firstColumnRelative = (fAdapter.readShort() & 0x8000) == 32768;
                byte lastColumnValue = (byte) fAdapter.readShort();
                boolean lastColumnRelative = (fAdapter.readShort() & 0x8000) == 32768;
                short newFirstRow = firstRowRelative ? (short) (baseRow + firstRowValue) : firstRowValue;
                int newLastRow = lastRowRelative ? (short) (baseRow + lastRowValue) : lastRowValue;
                byte newFirstColumn = firstColumnRelative ? (byte) (baseColumn + firstColumnValue) : firstColumnValue;
                short newLastColumn = lastColumnRelative ? (short) (byte) (baseColumn + lastColumnValue) : (short) lastColumnValue;
                // A last row or last column that resolves to -1 is replaced by the workbook's
                // maximum row or column.
                if (newLastRow == -1) {
                    newLastRow = wb.getMaxRow();
                }
                if (newLastColumn == -1) {
                    newLastColumn = wb.getMaxCol();
                }
                // Steps back over the 16 operand bytes and the code byte, writes the new code from
                // the three pairs shown, then four ints with the relative flag in the top bit.
                fAdapter.skipBytes(-17);
                if (ptg == 45) {
                    fAdapter.writeByte((byte) 37);
                } else if (ptg == 77) {
                    fAdapter.writeByte((byte) 69);
                } else if (ptg == 109) {
                    fAdapter.writeByte((byte) 101);
                }
                fAdapter.writeInt((firstRowRelative ? 0x80000000 : 0) | newFirstRow);
                fAdapter.writeInt((lastRowRelative ? 0x80000000 : 0) | newLastRow);
                fAdapter.writeInt((firstColumnRelative ? 0x80000000 : 0) | newFirstColumn);
                fAdapter.writeInt((lastColumnRelative ? 0x80000000 : 0) | newLastColumn);
                continue;
            }
            try {
                // Every other token is stepped over; a failure is printed and the loop continues
                // from wherever the cursor was left.
                skipAttrOperand(fAdapter, ptg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fAdapter.getBuffer();
    }
}
