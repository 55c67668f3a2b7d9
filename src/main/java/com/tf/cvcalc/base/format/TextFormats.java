package com.tf.cvcalc.base.format;

/**
 * The workbook's text formats (the models of its core text formatting); the first
 * commit only creates it.
 */
public class TextFormats {
}
