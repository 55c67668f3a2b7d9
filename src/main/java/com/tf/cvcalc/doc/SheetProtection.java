package com.tf.cvcalc.doc;

public class SheetProtection implements Protectable,SheetLimits {
	
	public static final boolean FLAG_TRUE2 = true;
	public static final boolean FLAG_FALSE2 = false;
	
	public static final short STATE_OPEN = 0;
	public static final short STATE_SHARED = 1;
	public static final short STATE_LOCKED = -4142;

	private short state = STATE_OPEN;
	private int allowFlags = 17408;
	private String password = null;
	private boolean passwordHashed = false;
	
	private CVSheet document;
	private SheetNavigator checker = null;
	
	private boolean forced; //If this sheet is forcefully protected.
	
	/**
	 * Constructor
	 * @param forcefullyProtected whether the sheet is always treated as protected
	 * @param sheet the sheet these settings belong to
	 */
	public SheetProtection(boolean forcefullyProtected, CVSheet sheet) {
		forced = forcefullyProtected;
		document = sheet;
		checker = new SheetNavigator(sheet);
	}
	
	public SheetNavigator getChecker() {
		return checker;
	}
	
	/**
	 * Returns true if the sheet is forcefully protected or the sheet itself is protected.
	 */
	public boolean isProtected() {
		// forced wins over the sheet's own flag.
		return forced || document.isProtected();
	}



	/**
	 * Sets the protected flag of the sheet and notifies the workbook.
	 * @param value The new protection flag state
	 */
	public void setProtected(boolean value) {
		// Changes only the sheet's flag; a forced instance stays protected after
		// setProtected(false).
		document.setProtected(value);
		
		// The event carries no old or new value.
		document.workbook.fireSheetPropertyChange(document, "protectionPermission", null, null);
	}

	/**
	 * Sets the password for this sheet protection settings. 
	 *  
	 * @param password  Password to be enforced
	 * @param isHashed  Whether the password is hashed.
	 */
	public final void setPassword(String password, boolean isHashed) {
		this.password = password;
		this.passwordHashed = isHashed;
	}
	
	/**
	 * Retrieves the current password, hashed or unhashed depending on the state. 
	 */
	public String getPassword() {	return password;	}

	/**
	 * Returns true if the password set on this container is hashed. 
	 */
	public boolean isPasswordHashed() {		return passwordHashed;	}


	/**
	 * @param flags The set of new allow flags
	 */
	public final void setAllowFlags(int flags) {
		allowFlags = flags;
	}
	
	public final void addAllowFlags(int flags) {
		allowFlags |= flags;
	}
	

	/**
	 * Gets the set bit flag of the protection settings
	 */
	public final int getAllowFlags() {	return allowFlags;	}
	
	/**
	 * Checks if all bits of the given flag are set in the allow flags. 
	 * @param flag The flag to match with the current settings
	 */
	public boolean isAllowed(int flag) {
		// Every bit of flag must be set; flag 0 is always allowed. Example: allowFlags 6, flag 2
		// gives true, flag 3 gives false.
		return (flag == (flag & allowFlags)) ? true : false;
	}

	/**
	 * Returns the sheet these protection settings belong to.
	 */
	public CVSheet getDocument() {
		return document;
	}

	public void setState(short state) {
		this.state = state;
	}

	public boolean isStateLocked() {
		// The state counts only while protected; unprotected, isStateOpen() is true and the other
		// two false whatever state holds.
		return isProtected() ? (state == STATE_LOCKED) : false;
	}

	public boolean isStateOpen() {
		return !isProtected() ? true : state == STATE_OPEN;
	}
	
	public boolean isStateShared() {
		return isProtected() ? state == STATE_SHARED : false;
	}

	public boolean canEdit(CellRange cell) {
		return canEdit(new CellRange[] {cell});
	}
	public boolean canEdit(CellRange[]range) {
		// Unprotected sheets allow every edit; otherwise any range the checker reports as
		// intersecting blocks it. An empty array allows.
		if (!isProtected())
			return true;
		
		for (int i = 0 ; i < range.length; i++) {
		if (checker.intersectsSelection(range[i]))
			return false;
		}
		
		return true;
	}
	
	/**
	 * The sheet is not taken over; the checker stays this instance's own and only copies the state
	 * of p's checker.
	 */
	public void copyFrom(SheetProtection p){
		
		forced = p.forced;
		passwordHashed = p.passwordHashed;
		password = p.password;
		allowFlags = p.allowFlags;
		state = p.state;
		
		this.checker.copyStateFrom(p.checker);
		
	}
	
}
