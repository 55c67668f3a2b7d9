package com.tf.cvcalc.base.util;

/**
 * Base class of the cloneable records a workbook keeps in its indexed lists
 * and tables, such as external book references and shared strings.
 */
public abstract class CloneableObject extends ListElement implements TableItem {
}
