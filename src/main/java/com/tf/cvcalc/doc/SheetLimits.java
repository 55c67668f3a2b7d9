/*
 * Shared numeric limits and sentinels: 0xFFFF as both the maximum unsigned short and the unset
 * marker, row and column caps, and boolean constants.
 */
package com.tf.cvcalc.doc;

public interface SheetLimits {
   int ZERO_INDEX = 0;
   short ZERO_SHORT = 0;
   int MAX_UNSIGNED_SHORT = '\uffff';
   int MAX_ROW_COUNT = 1048575;
   short MAX_COL_INDEX = 16383;
   short MAX_BYTE_VALUE = 255;
   short MAX_COL_COUNT = 16383;
   int UNSET_SHORT = '\uffff';
   int FORMAT_SIZE = 4;
   int COUNT_THREE = 3;
   boolean FLAG_TRUE = true;
   boolean FLAG_FALSE = false;
}
