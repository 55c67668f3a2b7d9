package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.Region;

/**
 * This represents MemAreaToken.
 * This holds the Region.
 */
public class MemAreaToken extends MemBaseToken
	implements FormulaRangeRef {

	// store Region interface
	private Region area;

	// store byte[]
	private byte[] cache;

	/**
	 * 
	 * @param id
	 */
	public MemAreaToken(int id) {
		super((byte) 38, id);
	}
	
	public MemAreaToken(byte type, Region area) {
		super(type);
		
		area.setItemsFlag(true);
		this.area = area;
	}	

	public MemAreaToken(Region area) {
		super((byte) 38);

	    area.setItemsFlag(true);
		this.area = area;
	}	

	/**
	 * Constructor with Stream information
	 */
	public MemAreaToken(int id, Region region) {
		this((byte) 38, id, region);
	}
	
	/**
	 * 
	 * @param type
	 * @param id
	 * @param region
	 */
	public MemAreaToken(byte type, int id, Region region) {
		super(type);

		offset = id;
		region.setItemsFlag(true);
		area = region;
	}
		

	/**
	 * returns the area
	 */
	public Region getArea() {
		return area;
	}

	/**
	 * invoke the visitor
	 */	
	public void accept(FormulaVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * Inherited from FormulaNode, this method returns "MemArea"
	 * to display which kind of token is this object.
	 */
	protected String getTypeName() {
		return "MemArea";
	}

	public byte[] getBytes() {
		if (cache == null) {
			if (area != null) {
				int c = area.getSize();
				if (c > 0) {
					FormulaWriter fw = new FormulaWriter(null);
					fw.writeShort((short)c);
					for (int n = 0; n < c; n++) {
						CellRange ref = area.getRange(n);						
						fw.writeFlagged(ref.getFirstRow(), ref.isFrozenPanes());
						fw.writeFlagged(ref.getLastRow(), ref.isRowHeaderShown());
						fw.writeFlagged(ref.getFirstColumn(), ref.isSplitPanes());
						fw.writeFlagged(ref.getLastColumn(), ref.isColumnHeaderShown());
					}
					cache
						= FormulaUtils.toByteArray(fw);
				}
			}			
		}
		return cache;
	}
}
