/*
 * Declares lookups returning a minimum and a maximum int index for a short index.
 */
package com.tf.cvcalc.doc;

public interface IndexMapper {
    
    int getMinIndex(short index);
    
    int getMaxIndex(short index);
   
}
