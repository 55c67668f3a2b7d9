package com.tf.cvcalc.doc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A list of in-sheet objects with helper methods for finding, adding and
 * removing them.
 */
public class ObjectList3 {

  /**
   * Internal list of objects.
   */
  private List objects = new ArrayList();
  
  private ObjectListener listener;

  public void setListener(ObjectListener listener) {
    this.listener = listener;
  }
  
  public void clearListener() {
    listener = null;
  }
  
  /** 
   * Add a new object to the end of the list. 
   */
  public void addObject(PageSetup object) {
    if (this.listener != null) {
      listener.notifyAdded(object);
    }
    objects.add(object);
  }

  /**
   * Add a set of objects all at once
   * @param set the set of PageSetup objects
   */
  public void addObjects(Collection set) {    
    if (this.listener != null) {
      Iterator itr = set.iterator();
      while (itr.hasNext()) {
        listener.notifyAdded((PageSetup) itr.next());
      }
    }
  	objects.addAll(set);
  }
  
  /** 
   * Get all objects
   */
  public List getObjects() {
    return objects; 
  }

  /**
   * Gets the number of objects in this container
   */
  public int getCount() {
    return objects.size();
  }
  
  /**
   * Returns an object according to the given index
   */
  public PageSetup getObject(int index) {
    return (PageSetup) objects.get(index);
  }
  
  /**
   * Returns true if the list contains an object that overlaps the given cell location
   */
  public boolean hasObjectAt(int row, int col) {
    return findObjectAt(row, col) != null;
  }

  /**
   * Returns the PageSetup that overlaps the given cell location, or null if none is found
   * Will return the top-most object that overlaps the given cell, when there is overlapping
   */
  public PageSetup findObjectAt(int row, int col) {
    CellRange region = new CellRange(row, col, row, col);
    for (int index = objects.size()-1; index >= 0; --index) {
      PageSetup next = (PageSetup) objects.get(index);
      if (next.getRecord().intersects(region)) 
        return next;
    }
    return null;
  }

  /**
   * Removes the objects covered by a range of the selection and returns them.
   */
  public List findObjectsMatching(ParsedFormula selection) {
    List result = new ArrayList();
    for (int index = objects.size()-1; index >= 0; --index) {
      PageSetup next = (PageSetup) objects.get(index);
      for (int i = 0; i < selection.getSize(); i++) {
        if (selection.getRange(i).coversBox(next.getRecord())) {
          if (removeObject(next) != -1) {
            result.add(next);
          }
        }
      }
    }
    return result;
  }
  
  /**
   * Deletes the object at the given index
   * @param idx
   */
  public void removeObjectAt(int idx) {
    if (this.listener != null) {
      listener.notifyRemoved(objects.get(idx));
    }
    objects.remove(idx);
  }

  /** 
   * Deletes an object if found in the internal list
   * @return the index of the removed item, or -1 if it wasn't found 
   */
  public int removeObject(PageSetup object) {
    for (int x = 0; x < this.objects.size(); ++x) {
      if (object.equals((PageSetup) objects.get(x))) {
        if (this.listener != null) {
          listener.notifyRemoved(object);
        }
        objects.remove(object);
        return x;
      }
    }
    return -1;
  }

  /**
   * Find all Objects in the region
   * @param range as selection range
   * @return List that contain all objects in region
   */ 
  public List findObjectsIn(CellRange range) {
  	List foundList = new ArrayList();
  	int count = objects.size();
  	for(int i=0;i<count;i++) {
  		PageSetup temp = (PageSetup)objects.get(i);
  		if(temp.getRecord().intersects(range)) {
  			foundList.add(temp);
  		}
  	}
  	return foundList;
  }

  public ObjectList3 copy() {
    ObjectList3 dup = new ObjectList3();
    for (int i = 0; i < objects.size(); i++) {
      dup.addObject((PageSetup)((PageSetup) objects.get(i)).clone());
    }
    return dup;
  }
  
	/**
	 * Gets an iterator of the objects whose top-left cell lies in the range. 
	 */
	public Iterator iteratorIn(final CellRange range) {

		List list = new LinkedList();
		for (Iterator itr = objects.iterator(); itr.hasNext();) {

			PageSetup obj = (PageSetup) itr.next();
			if (range.coversCell(obj.getRecord().getFirstColumn(), 
										obj.getRecord().getFirstRow())) {
				list.add(obj);
			}
		}
		return list.iterator();
		
	}

}
