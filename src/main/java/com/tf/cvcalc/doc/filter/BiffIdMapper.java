/*
 * Translates ids, opcodes, record ids and style and alignment masks through the lookup tables of
 * BiffIdTable, mostly with bounds checks that fall back to fixed defaults instead of throwing. The
 * legacyMode flag, fixed at construction, affects only mapCode.
 */
package com.tf.cvcalc.doc.filter;

import com.tf.cvcalc.base.filter.BiffIdTable;

/**
 * translate biff id.
 */
public class BiffIdMapper extends BiffIdTable {

    private boolean legacyMode;
    
    public BiffIdMapper(boolean legacyMode) {
    	this.legacyMode = legacyMode;
    }
    
	public byte mapPrimary(int formId) {
		return (formId >= PRIMARY_IDS.length ? 0 : PRIMARY_IDS[formId]);
	}

    public byte mapSecondary(int formId) {
        return (formId >= SECONDARY_IDS.length ? 0 : SECONDARY_IDS[formId]);
    }
    
	/**
	 * shift RecordId
	 * 
	 *  @param  recId RecordId
     * 
     * @return shifted RecordId
	 */
	public short shiftRecordId(short recId) {
		// Ids below 0x14 clamp to 0 instead of going negative; 0x20 gives 0x0C.
		if (recId < 0x14)
			return 0;
		else
			return (short) (recId - 0x14);
	}

    /**
     * Lengths above 4 drop by one, so 5 gives 4 and 4 also stays 4.
     */
    public int adjustIndex(int len) {
        return len > 4 ? len - 1 : len;
    }
	
    /**
     * Maps a code; in legacy mode 0x2f is treated as 0x16.
     */
	public byte mapCode(int code) {
		if (this.legacyMode && code == 0x2f) return mapOpcode(0x16);
        return mapOpcode(code);
	}

    /**
     * Converts an opcode to its internal table number.
     *
     * @param  opcode opcode
     *
     * @return ID
     */
	public static byte mapOpcode(int opcode) {
		// Opcodes of 8 or more shift down by 8, so 0x50 becomes 0x48 and is returned unchanged;
		// any other result past the table falls back to slot 0x38.
		if (opcode >= 0x8) opcode -= 0x8;
		if (opcode == 0x48) return (byte) opcode;
		if (opcode >= OPCODE_IDS.length) opcode = 0x38;
		return OPCODE_IDS[opcode];
	}

    /**
     * Converts an internal table number back to its opcode.
     */
    public static byte encodeOpcode(int id) {
        // Reverses mapOpcode by table lookup plus 8; an id outside OPCODES throws
        // ArrayIndexOutOfBoundsException.
        id = OPCODES[id];
        id += 8;
        return (byte) id;
    }

    public int getStyleMask(int index) {
        return (index == 0x4) ? 134217728 : STYLE_MASKS[index];
    }

    public int getAlignMask(int index) {
        // Indices are 1-based here, matching the i + 1 returned by alignIndexOf.
        return (index == 0x7) ? 4194304 : ALIGN_MASKS[index - 1];
    }

	public static int styleIndexOf(int mask) {
	    if (mask == 134217728) return 0x4;
		for (int i = 1; i < 4; ++i) {
			if (STYLE_MASKS[i] == mask) return i;
		}
		return 1;
	}

    public static int alignIndexOf(int mask) {
        if (mask == 4194304) return 0x7;
        for (int i = 0; i < 4; ++i) {
            if (ALIGN_MASKS[i] == mask) return i + 1;
        }
        return 1;
    }

    public int getStyleMaskOrZero(int index) {
        return (index >= STYLE_MASKS.length ? 0 : STYLE_MASKS[index]);
    }

    public int getAlignMaskOrDefault(int index) {
        return (index >= ALIGN_MASKS.length ? 1048576 : ALIGN_MASKS[index]);
    }

	/**
	 * is single type?
     *
     * @return yes/no (true/false)
	 */
	public boolean isSingleType(int type) {
		return (type == 0x1);
	}

	public boolean isLegacyMode() {
		return (this.legacyMode);
	}

	public int getOpcodeFlags(int formId) {
		return formId >= OPCODE_FLAGS.length ? 0 : OPCODE_FLAGS[formId];
	}

}
