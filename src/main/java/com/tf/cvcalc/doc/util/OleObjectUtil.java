/*
 * Provides static helpers for drawing shapes on a sheet. getObjectType turns a shape into a byte
 * object-type code: it first checks whether the shape is in a ShapeCollection, then looks at its
 * shape type, and for type 201 also at its host object's class and an OLE flag property. The two
 * finders scan a ShapeList in index order for a shape by id, or for the HostObjectShape whose host
 * object is a given ChartData.
 */
package com.tf.cvcalc.doc.util;

import com.tf.cvcalc.doc.AutoFilterColumn;
import com.tf.cvcalc.doc.ChartData;
import com.tf.cvcalc.doc.HostObjectShape;
import com.tf.cvcalc.doc.ShapeCollection;
import com.tf.cvcalc.doc.TypeConstants;
import com.tf.drawing.DrawingConstants;
import com.tf.drawing.Shape;
import com.tf.drawing.ShapeList;
import com.tf.drawing.PropertyKey;

/**
 * The utility class for OleObject and Embedded Object.
 */
public class OleObjectUtil implements TypeConstants, DrawingConstants {
    /** Property key of the shape's object data */
    public static final PropertyKey OBJ_DATA_KEY = new PropertyKey("Calc", "objData"); //$NON-NLS-1$ //$NON-NLS-2$
    /** A boolean Property key to determin OLE Object */
    public static final PropertyKey OLE_BOOL_KEY = new PropertyKey("Calc", "oleBool"); //$NON-NLS-1$ //$NON-NLS-2$
    
    /**
     * Private constructor, so the class is only used through its static members.
     */
    private OleObjectUtil() {}
    
    /**
     * Maps the shape type of the drawing shape to the object type of the sheet.
     */
    public static byte getObjectType(ShapeCollection shapeCollection, Shape shape) {
        int shapeType = shape.getShapeType();
        
        // Membership in the collection takes priority, so such a shape returns 25 whatever its
        // shape type.
        if (shapeCollection.findByShape(shape) != null) {
            return 25;
        }
        
        // 30 is the result for any shape type not listed, and for type 201 when none of its checks
        // match.
        byte subType = 30;
        // The property must hold a Boolean or be absent, because any other type makes this cast
        // throw ClassCastException.
        Boolean oleBool = (Boolean) shape.getProperty(OLE_BOOL_KEY);
        
        switch (shapeType) {
            case 1:
            case 2:
                subType = 2;
                break;
            
            case 3:
                subType = 3;
                break;
                
            case 19:
                subType = 4;
                break;
                
            case 20:
                subType = 1;
                break;
            
            case 75:
            	subType = 8;
                break;
                
            case 201:
                // Type 201 is cast to HostObjectShape without a check, so a shape of that type
                // that is not a HostObjectShape throws here.
                boolean isChartObject = ((HostObjectShape)shape).getHostObject() instanceof ChartData;
                boolean isFilterObject = ((HostObjectShape)shape).getHostObject() instanceof AutoFilterColumn;
                
                // A missing flag counts as false.
                boolean isOleObject = oleBool != null ? oleBool.booleanValue() : false;
                
                // The checks run in a fixed priority: chart, then OLE flag, then filter. For
                // example, a chart host with oleBool TRUE still gives 5.
                if (isChartObject) {
                    subType = 5;
                } else if (isOleObject) {
                    subType = 8;
                } else if (isFilterObject) {
                	subType = 20;
                }
                
                break;
                
            case 202:
                subType = 6;
                break;
            
            default:
                break;
        }
        
        return subType;
    }
    
    /**
     * Finds the Shape by shape Id.
     *
     */
    public static Shape findShapeById(ShapeList shapeList, long shapeId) {
        Shape shp;
        // A null or empty list gives null rather than an exception.
        if (shapeList == null || shapeList.getShapeCount() == 0) {
            return null;
        }
        
        for (int n = 0; n < shapeList.getShapeCount(); n++) {
            shp = shapeList.getShape(n);
            // The first match in index order is returned, so with duplicate ids the lowest index
            // wins.
            if (shp.getShapeId() == shapeId) {
                return shp;
            } 
        }
        
        return null;
    }
    
    /**
     * Finds the HostObjectShape by chartData.
     *
     */
    public static HostObjectShape findShapeByData(ShapeList shapeList, ChartData chartData) {
        Shape tempShape;
        if (shapeList == null || shapeList.getShapeCount() == 0) {
            return null;
        }
        
        for (int i = 0; i < shapeList.getShapeCount(); i++) {
        	tempShape = shapeList.getShape(i);
            // The host object is compared by identity (==), not equals, so an equal but distinct
            // ChartData is not matched.
            if (tempShape instanceof HostObjectShape && 
            		((HostObjectShape)tempShape).getHostObject() == chartData) {
                return (HostObjectShape)tempShape;
            } 
        }
        
        return null;
    }

}
