package com.tf.cvcalc.base.format;

/**
 * The workbook's text formats: one of the core models a workbook creates
 * ({@code Workbook.initCoreModels}) and hands out through {@code getTextFormats()};
 * it holds no formats of its own.
 */
public class TextFormats {
}
