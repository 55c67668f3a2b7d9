/*
 * Keeps Span objects in seven lists, where a span of type t lives in list t-1, and tracks
 * maxLevel, the count of leading non-empty lists. addSection, merge and subtract change the lists;
 * merge and subtract then recompute maxLevel and sort each used list with Collections.sort, so
 * spans must be Comparable. getExtent takes the first and last span of the first list as the
 * overall start and end.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.util.ChangeInfo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RangeSet {
	
    public static final int LEVEL_COUNT = 7;
	private byte maxLevel;
	private List[] levels;
	
	/** Constructor */
	public RangeSet() 
	{
		levels = new ArrayList[LEVEL_COUNT];
		for(int i=0; i<levels.length; i++) {
			levels[i] = new ArrayList();
		}		
	}
	
	/**
	 * Uses the given array as is; maxLevel must match its contents.
	 */
	public RangeSet(byte maxLevel, List[] sections){
		this.maxLevel = maxLevel;
		this.levels = sections;
		
	}

	public ChangeInfo getExtent(){
		if (maxLevel >0){
			int startIndex = ((Span) levels[0].get(0)).getStart();			
			int last = ((Span) levels[0].get(levels[0].size() - 1)).getEnd();

			return new ChangeInfo(startIndex, last);
		}
		else {
			// (0, -1) marks an empty extent.
			return new ChangeInfo(0,-1);
		}
	}
	
	public List[] getLevels() {
		return levels;
	}
	
	public List getLevel(int key) {
		
		List levelRange = null;
		// key is 1-based and must be at least 1; a key above maxLevel gives null.
		if (key <= maxLevel) {
			levelRange = levels[key-1];
		}
		return levelRange;
	}
	
	public byte getMaxLevel() {
		return maxLevel;
	}
	
	public void setMaxLevel(byte maxLevel) {
		this.maxLevel = maxLevel;
	}
	
	public void recomputeMaxLevel() {
		maxLevel = 0;
		for(int i=0; i<levels.length; i++) {
			if (levels[i].size() >0) {
				maxLevel = (byte) (i + 1);
			} else {
				// Stops at the first empty list: with lists 1 and 3 filled but 2 empty, maxLevel
				// becomes 1, so getLevel, copy and sortLevels ignore list 3.
				break;
			}
		}
	}
	
	public void clearLevels() { 
		if (maxLevel > 0) {
			for (int i=0; i<maxLevel; i++) {
				levels[i].clear();
			}
		}
		maxLevel = 0;
	}

	public RangeSet copy(){
		RangeSet set = new RangeSet();
		set.setMaxLevel(maxLevel);
		for(int i=0;i<maxLevel;i++){
			for(int j=0;j<levels[i].size();j++){
				set.levels[i].add(((Span)levels[i].get(j)).copy());				
			}			
		}
		return set;
	}
	
	public void addSection(Span section){
		// getType() must be 1 to LEVEL_COUNT; maxLevel only grows here, even when lower lists stay
		// empty.
		levels[section.getType()-1].add(section);
		if(section.getType() > maxLevel){
			maxLevel = section.getType();	
		}		
	}	
	
	public void subtract(RangeSet set){
		for (int i=1; i<=maxLevel && i<=set.getMaxLevel(); i++) {					
			List rightRanges = set.getLevel(i);
			List leftRanges = this.getLevel(i);
            
			for (int j = 0; j < rightRanges.size(); j++) {
               // indexOf matches by equals, so each right-hand span removes at most one equal
               // span.
               int idxFound = leftRanges.indexOf((Span) rightRanges.get(j));
               if (idxFound >-1) {
                  leftRanges.remove(idxFound);                  
               }
            }		
		}
		recomputeMaxLevel();
        sortLevels();
	}
	
	public void merge(RangeSet set) {
		for (int i=1; i<=set.getMaxLevel(); i++) {					
			List rightRanges = set.getLevel(i);
			List leftRanges = levels[i-1];
			for (int j = 0; j < rightRanges.size(); j++) {
				mergeSection(leftRanges,(Span) rightRanges.get(j));
			}		
		}
		recomputeMaxLevel();
        sortLevels();
	}
	
	private List mergeSection(List leftRanges, Span section) {
		
		for (int i=0; i<leftRanges.size(); i++) {
			// Extends the first overlapping span in place, e.g. [2,5] with [4,9] becomes [2,9];
			// with no overlap the given Span object itself is appended, not a copy.
			if (((Span)leftRanges.get(i)).getStart() <= section.getEnd() && 
			   ((Span)leftRanges.get(i)).getEnd() >= section.getStart()
			   ){
				((Span)leftRanges.get(i)).setStart(Math.min(((Span)leftRanges.get(i)).getStart(), section.getStart()));
				((Span)leftRanges.get(i)).setEnd(Math.max(((Span)leftRanges.get(i)).getEnd(), section.getEnd()));				
			
				return leftRanges;
			}			
		}
		
		leftRanges.add(section);
		return leftRanges;
	}			

    void sortLevels(){
    	
        for (int i=0;i<maxLevel;i++){
            Collections.sort(levels[i]);
        }
    }    
	
	
}
