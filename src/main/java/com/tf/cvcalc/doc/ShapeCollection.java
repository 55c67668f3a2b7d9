/*
 * Keeps the cell comments of one sheet, keyed by the hash of a "row x column" string, together
 * with a shape list that holds each comment's drawing shape. Adding or removing a comment through
 * add and remove tells every registered listener. The move methods rewrite both the comment's cell
 * and its shape's anchor so that the shape follows the comment. A key is always built from the
 * comment's current row and column, so an entry must be removed before those change; the area
 * methods therefore take a snapshot from filter and remove entries before moving them.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.util.IntKey;
import com.tf.drawing.ShapeList;
import com.tf.drawing.Shape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ShapeCollection {

    /**
     * 조회할 때 다시 쓰는 key.
     */
    private IntKey keyHolder = new IntKey(0);
    
    /**
     * comment 추가, 제거를 통지받는 listeners.
     */
    private List listeners;
    
    /**
     * entries에는 Comment가 들어있다. map의 key : "row x column" 문자열의 hash.
     */
    private Map entries;
    
    /**
     * shape anchor를 만들 때 쓰는 sheet.
     */
    private CVSheet sheet;
    
    /**
     * Starts as the sheet's list in the public constructor, but a subset gets its own list, and
     * several methods work on sheet.getShapeList() instead of this field.
     */
    private ShapeList shapes;
    
    public ShapeCollection(CVSheet sheet) {
        this.entries = new HashMap();
        this.listeners = new ArrayList();
        this.sheet = sheet;
        // The collection starts with the sheet's own shape list, so shapes added or removed here
        // change that sheet's list.
        this.shapes = sheet.getShapeList();
    }
    
    /**
     * 
     * @param sheet
     * @param entries
     * @param listeners
     * @param shapes
     */
    private ShapeCollection(CVSheet sheet, Map entries, List listeners, ShapeList shapes) {
        this.entries = entries;
        this.listeners = listeners;
        this.sheet = sheet;
        this.shapes = shapes;
    }

    public int size2() {
        // Counts the entries, one per distinct key.
        return this.entries.values().size();
    }
    
    public void setSheet(CVSheet sheet) {
        this.sheet = sheet;
    }
    
    public void setShapes(ShapeList shapes) {
        this.shapes = shapes;
    }
    
    public ShapeList getShapes() {
        return this.shapes;
    }
    
    public void addAll(ShapeCollection sc) {
        if (sc == null || sc.size2() <= 0) {
            return;
        }
        
        Iterator iter = sc.iterator2();
        while (iter.hasNext()) {
            CommentInfo cmtObj = (CommentInfo)iter.next();
            // The shape is looked up in the source collection's list, then appended to this
            // collection's list after the comment is added here.
            Shape newShape = cmtObj.findShape(sc.getShapes());
            this.add(cmtObj);
            this.shapes.add(newShape);
        }
    }
    
    /**
     * 
     * @param comment
     */
    public void add(CommentInfo comment) {
        this.putEntry(comment);
        notifyListeners(true, comment);
    }

    /**
     * 
     * @param comment
     */
    private void putEntry(CommentInfo comment) {
        IntKey key = this.keyOf(comment);
        entries.put(key, comment);
    }
    
    /**
     * 
     * @param isAdd
     * @param obj
     */
    private void notifyListeners(boolean isAdd, Object obj) {
        for (int i = 0, size = listeners.size(); i < size; i++) {
            // Each element is cast to ObjectListener; addListener accepts only that type.
            ObjectListener listener = (ObjectListener)listeners.get(i);
            if (isAdd) {
                listener.notifyAdded(obj);
            } else {
                listener.notifyRemoved(obj);
            }
        }
    }
    
    /**
     * 
     * @param row
     * @param column
     * @return
     */
    public CommentInfo getAt(int row, int column) {
        // Builds the same key as keyOf but reuses one IntKey instead of allocating one; row 3,
        // column 7 hashes the string "3x7".
        keyHolder.setValue((row + "x" + column).hashCode());
        return (CommentInfo)entries.get(keyHolder);
    }
    
    /**
     * 
     * @param shape
     * @return
     */
    public CommentInfo findByShape(Shape shape) {
        long id = shape.getShapeId();
        for (java.util.Iterator iter = entries.values().iterator(); iter.hasNext();) {
            CommentInfo i = (CommentInfo)iter.next();
            // Only the low ten bits of the shape id are compared; shape id 2053 gives 2053 & 1023
            // = 5, which matches a comment whose id is 5.
            if (i.getId() == (id & 1023)) {
                return i;
            }
        }
        return null;
    }

    public Iterator iterator2() {
        return this.entries.values().iterator();
    }
    
    /**
     * range 안에 있는 comment들의 iterator를 얻는다.
     *      
     * @param range
     * @return
     */
    public Iterator filter(CellRange range) {
        // Copies the matches into a new list, so callers may add or remove entries while walking
        // the result without disturbing the map's own iterator.
        List al = new LinkedList();
        Iterator iter = this.iterator2();
        while (iter.hasNext()) {
            CommentInfo comment = (CommentInfo)iter.next();
            int row = comment.getRow();
            int column = comment.getColumn();
            if (range.coversCell(row, column)) {
                al.add(comment);
            }
        }
        return al.iterator();
    }
    
    /**
     * 
     * @param range
     * @return
     */
    public ShapeCollection subset(CellRange range) {
        return subset(range, null);
    }

    /**
     * 
     * @param range
     * @param exceptRange 이 안에 있는 애들은 subset에 넣지 않는다. 
     * exceptRange가 null 이면 range만 검사한다. 
     * @return
     */
    public ShapeCollection subset(CellRange range, CellRange exceptRange) {
        Map subset = new HashMap();
        Iterator iter = entries.keySet().iterator();
        ShapeList predShapes = new ShapeList();
        
        while (iter.hasNext()) {
            IntKey key = (IntKey)iter.next();
            CommentInfo comment = (CommentInfo)entries.get(key);
            int row = comment.getRow();
            int column = comment.getColumn();
            
            // A comment is kept when it lies inside range and, if exceptRange is given, outside
            // it.
            if (range.coversCell(row, column) && (exceptRange == null || exceptRange.coversCell(row, column) == false)) {
                subset.put(key, comment);
                Shape sp = comment.findShape(this.shapes);
                // A comment whose shape is not found in this.shapes still joins the subset, with
                // no shape in the subset's list.
                if(sp != null){
                    predShapes.add(sp);
                }
            }
        }

        // The subset shares the comment objects and the very same listeners list, so changes made
        // through the subset notify this collection's listeners, and a listener added to either
        // reaches both.
        return new ShapeCollection(this.sheet, subset, listeners, predShapes);
    }
    
    /**
     * range 안의 객체들을 range의 시작 셀이 (i, j)가 되도록 이동한다.
     * 
     * @param range
     * @param i 목표 row
     * @param j 목표 column
     */
    public void moveArea(CellRange range, int i, int j) {
        // Turns a target cell into deltas; a range starting at row 3, column 2 moved to (5, 0) is
        // shifted by 2 rows and -2 columns.
        shiftArea(range, i - range.getFirstRow(), j - range.getFirstColumn());
    }

    /**
     * 
     * @param comment
     * @param row
     * @param column
     */
    public void moveTo(CommentInfo comment, int row, int column) {
        int dR = row - comment.getRow();
        int dC = column - comment.getColumn();
        // Removal has to come before the row and column change, because the key is built from the
        // current position.
        remove(comment);
        Shape delShp = comment.findShape(sheet.getShapeList());
        // The old shape is replaced by a copy appended to the sheet's shape list, which puts the
        // copy at the end of that list.
        Shape orShp = (Shape) delShp.copy();
        sheet.getShapeList().remove(delShp);
        sheet.getShapeList().add(orShp);
        // The moved comment is a clone, so the caller's comment object keeps its old cell.
        CommentInfo newCmt = (CommentInfo)comment.clone();
        newCmt.setRow(row);
        newCmt.setColumn(column);
        this.add(newCmt);
        
        // shape shift
        // get shape anchor of shape.
        ShapeAnchor anchor = (ShapeAnchor)orShp.getAnchor(); 
        CellBounds2 shapeBounds = anchor.getBounds();
        CellRange newShapeRange = new CellRange(shapeBounds.getRow1(), shapeBounds.getCol1(), shapeBounds.getRow2(), shapeBounds.getCol2());
        newShapeRange.moveTo(newShapeRange.getFirstRow() + dR, newShapeRange.getFirstColumn() + dC);
        // Only the anchor's cells move; the offsets inside the first and last cells are kept as
        // they were.
        CellBounds2 nb = new CellBounds2(newShapeRange.getFirstRow(), shapeBounds.getRowOffset1(), newShapeRange.getFirstColumn(), shapeBounds.getColOffset1(),
                newShapeRange.getLastRow(), shapeBounds.getRowOffset2(), newShapeRange.getLastColumn(), shapeBounds.getColOffset2());
        
        ShapeAnchor shapeAnchor = new ShapeAnchor(sheet, nb);
        orShp.setAnchor(shapeAnchor);
        // Links the copied shape to the new comment object.
        orShp.setProperty(CommentInfo.COMMENT_KEY, newCmt);
    }

    /**
     * 
     * @param range
     * @param dX
     * @param dY
     */
    public void shiftArea(CellRange range, int dX, int dY) {
        // 검색한다. 
        Iterator iter = filter(range);
        // 제거한다.
        List ani = new ArrayList();
        // All matching entries leave the map before any is re-added, so a comment moved onto the
        // cell of a comment still waiting to move is not removed along with it. These removals
        // send no notice, while add below does, so listeners see only an add for each moved
        // comment.
        while (iter.hasNext()) {
            CommentInfo comment = (CommentInfo)iter.next();
            removeEntry(comment);
            ani.add(comment);
        }

        if (ani.size() > 0) {
            for (int index = 0; index < ani.size(); index++) {
                CommentInfo newEntry = (CommentInfo)ani.get(index);
                // The shape is searched in the sheet's shape list rather than this.shapes, and
                // before the comment's row and column change.
                Shape sp = newEntry.findShape(sheet.getShapeList());
                int row = newEntry.getRow();
                int column = newEntry.getColumn();
                // dX is applied to rows and dY to columns.
                newEntry.setRow(row + dX);
                newEntry.setColumn(column + dY);
                this.add(newEntry);
                
                ShapeAnchor anchor = (ShapeAnchor)sp.getAnchor(); 
                CellBounds2 shapeBounds = anchor.getBounds();
                CellRange newShapeRange = new CellRange(shapeBounds.getRow1(), shapeBounds.getCol1(), shapeBounds.getRow2(), shapeBounds.getCol2());
                newShapeRange.moveTo(newShapeRange.getFirstRow() + dX, newShapeRange.getFirstColumn() + dY);
                CellBounds2 bounds2 = new CellBounds2(newShapeRange.getFirstRow(), shapeBounds.getRowOffset1(), newShapeRange.getFirstColumn(), shapeBounds.getColOffset1(),
                        newShapeRange.getLastRow(), shapeBounds.getRowOffset2(), newShapeRange.getLastColumn(), shapeBounds.getColOffset2());
                
                ShapeAnchor sa = new ShapeAnchor(sheet, bounds2);
                sp.setAnchor(sa);
            }
        }
    }

    /**
     * comment들을 제거한다. 단, null이 아닌 exceptedRange 내부에 위치한 comment들은 제외. 
     * 
     * @param range
     * @param exceptedRange
     * @param shapes comment의 shape를 제거할 shape list
     */
    public void removeArea(CellRange range, CellRange exceptedRange, ShapeList shapes) {
        Iterator iter = filter(range);
        
        while (iter.hasNext()) {
            CommentInfo i = (CommentInfo)iter.next();
            
            // When an exceptedRange is given, matches inside it stay.
            if (exceptedRange == null || (exceptedRange.coversCell(i.getRow(), i.getColumn()) == false)) {
                remove(i);
                Shape sp = i.findShape(shapes);
                // The shape is removed from the list passed in, not from this.shapes.
                shapes.remove(sp);
            }
        }        
    }
    
    /**
     * 
     * @param shapeList
     */
    public void removeAll(ShapeCollection shapeList) {
        Iterator iter = shapeList.iterator2();
        
        while (iter.hasNext()) {
            CommentInfo comment = (CommentInfo)iter.next();
            Shape sp = comment.findShape(shapes);
            if (sp != null) {
                shapes.remove(sp);
            }
            // Comments are matched by their cell key, so an entry here at the same cell as the
            // other collection's comment is removed even if it is a different object.
            this.remove(comment);
        }        
    }

    /**
     * 
     * @param comment
     * @return
     */
    private IntKey keyOf(CommentInfo comment) {
        int column = comment.getColumn();
        int row = comment.getRow();
        // Hashes the "row x column" string, for example "3x7" for row 3, column 7, which is the
        // same key that getAt builds.
        return new IntKey((row + "x" + column).hashCode());
    }
    
    /**
     * ShapeCollection list에서 객체를 제거하고, 인자로 받은 shape list에서도 제거한다.
     * 
     * @param i
     * @param sd
     */
    public void removeFrom(CommentInfo i, ShapeList sd) {
        // The shape is found before the comment leaves the map.
        Shape sp = i.findShape(sd);
        remove(i);
        sd.remove(sp);
    }
    
    /**
     * ShapeCollection list 에서 객체를 제거하고, 이 클래스 멤버인 shapes에서만 객체를 제거한다.
     * 
     * @param comment
     * @param drawObj
     */
    public void removeShape(CommentInfo comment, Shape drawObj) {
        remove(comment);
        // Removes the shape from this.shapes only, which is the sheet's list unless setShapes or
        // subset gave this collection another one.
        shapes.remove(drawObj);
    }
    
    /**
     * 
     * @param comment
     */
    public void remove(CommentInfo comment) {
        removeEntry(comment);
        // removeEntry alone sends no notice; this public form also tells listeners.
        notifyListeners(false, comment);
    }

    /**
     * 
     * @param comment
     */
    private void removeEntry(CommentInfo comment) {
        IntKey key = this.keyOf(comment);
        entries.remove(key);
    }

    /**
     * @param listener
     */
    public void addListener(ObjectListener listener) {
        listeners.add(listener);
    }
    
    /**
     * @param listener
     */
    public void removeListener(ObjectListener listener) {
        listeners.remove(listener);
    }
    
    public static final boolean FLAG_ON = true;
    public static final boolean FLAG_OFF = false;
}
