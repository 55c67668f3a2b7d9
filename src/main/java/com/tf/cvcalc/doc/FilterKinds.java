/*
 * Declares DEFAULT as zero plus a set of integer CODE_ constants for use by types that implement
 * or reference this interface.
 */
package com.tf.cvcalc.doc;

public interface FilterKinds {
	public static final int DEFAULT = 0;
	
	/**
	 * Each CODE_ constant equals the number in its name; the names carry no further meaning.
	 */
	public static final int CODE_10 = 10;
	public static final int CODE_20 = 20;
	public static final int CODE_21 = 21;
	public static final int CODE_22 = 22;
	public static final int CODE_23 = 23;
	public static final int CODE_30 = 30;
	public static final int CODE_31 = 31;
	public static final int CODE_32 = 32;
	public static final int CODE_43 = 43;
	public static final int CODE_44 = 44;
	public static final int CODE_45 = 45;
	public static final int CODE_46 = 46;
	public static final int CODE_50 = 50;
	public static final int CODE_51 = 51;
	public static final int CODE_52 = 52;
	public static final int CODE_53 = 53;
	
}
