/*
 * Subclass of IndexedList that adds no members of its own.
 */
package com.tf.cvcalc.doc;

public class DocumentBase extends com.tf.cvcalc.base.util.IndexedList {
}
