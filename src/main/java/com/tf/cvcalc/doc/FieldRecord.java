package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.util.ListElement;
import java.util.ArrayList;
import java.util.List;

public class FieldRecord extends ListElement {

    private SpanInfo info;
        
    private List blocks = new ArrayList();

    /**
     * @return SpanInfo merge 한 것에 대한 정보.
     */    
    public SpanInfo getInfo() {
        return info;
    }
    
    /**
     * @return List 의 CellFormat.
     */
    public List getBlocks() {
        return blocks;
    }
    
    /**
     * 
     * @param block cell의 style 값이 들어있는 형태.
     */
    public void addBlock(CellFormat block) {
        blocks.add(block);
    }
    
    public void setInfo(SpanInfo spanInfo) {
        this.info = spanInfo;
    }
    
    @Override
    public Object clone() {
        return null;
    }
}
