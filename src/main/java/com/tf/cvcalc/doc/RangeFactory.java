/*
 * Builds cell points, ranges, spans and shapes for one workbook, sending each request to the
 * alternate build method when the workbook reports extended limits and to the standard one
 * otherwise.
 */
package com.tf.cvcalc.doc;

class RangeFactory extends AbstractObjectFactory {
    /**
     * The workbook is queried on every create call rather than once here, so each object follows
     * the limits setting at the time of its creation.
     */
    final Workbook document;
    RangeFactory(Workbook wb) {
        document = wb;
    }
    public CellAccessor createPoint(int x,int y) {
        if (document.isExtendedLimits()) {
            return buildAltPoint(x, y);
        } else return buildPoint(x, y);
    }
    public CellRange2 createRange(int x1,int y1,int x2,int y2) {
        if (document.isExtendedLimits()) {
            return buildAltRange(x1, y1, x2, y2);
        }
        return buildRange(x1, y1, x2, y2);
    }
    public ColumnSpan createSpan(int dim1, int dim2, int dim3) {
        if (document.isExtendedLimits()) {
            return buildAltSpan(dim1, dim2, dim3);
        }
        return buildSpan(dim1, dim2, dim3);
    }
    public ColumnSpan createShape(int dim1, int dim2, int dim3, int dim4, int dim5) {
        if (document.isExtendedLimits()) {
            return buildAltShape(dim1, dim2, dim3, dim4, dim5);
        }
        return buildShape(dim1, dim2, dim3, dim4, dim5);
    }
}
