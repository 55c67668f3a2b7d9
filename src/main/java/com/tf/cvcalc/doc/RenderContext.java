package com.tf.cvcalc.doc;

/**
 * The surface that a page-break placeholder of a sheet is drawn on (see ParsedToken.drawPlaceholder).
 */
public interface RenderContext {
}
