package com.tf.ole.compatibility;

/**
 * The options a workbook keeps for compatibility with other spreadsheet programs.
 */
public class CompatibilityOptions {
}
