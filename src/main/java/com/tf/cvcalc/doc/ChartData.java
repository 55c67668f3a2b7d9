package com.tf.cvcalc.doc;

import com.tf.cvcalc.doc.chart.ChartElement;
import com.tf.cvcalc.doc.formula.ArrayFormulaEvaluator;

/**
 * 차트가 저장하고 있느 데이터이다. 차트의 의미적인 정보를 가진다.
 */
public class ChartData extends ChartElement implements Duplicable {
    
    /**
     * 차트가 속해있는 시트
     */
    protected CVSheet sheet;
    
    protected long lastModified;
    
    public ChartData() {
    }
    
    public ChartData(CVSheet sheet) {
        this.sheet = sheet;
        setEvaluator(new ArrayFormulaEvaluator(sheet.getWorkbook()));
    }
    
    /**
     * 시트에 대한 참조를 리턴한다.
     * 
     * @return 시트의 참조.
     */
    public CVSheet getSheet() {
        return sheet;
    }
    
    /**
     * Element의 복제본을 생성한다.
     * 
     * @return Element에 대한 복제본.
     */
    protected ChartElement createCopy() {
        ChartData newData = new ChartData(this.sheet);
        return newData;
    }
    
    /**
     * 자신을 복제한다.
     * 
     * @return 복제 결과 클래스
     */
    @Override
    public Object clone() {
        ChartData copied = (ChartData)super.clone();
        copied.sheet = sheet;
        return copied;
    }
    
    
    @Override
    public void copyTo(ChartElement target) {
        super.copyTo(target);
        ((ChartData)target).sheet = this.sheet;
    }
    
    /**
     * 시트에 대한 참조를 설정한다.
     * 
     * @param sheet
     *            시트의 참조
     */
    public void setSheet(CVSheet sheet) {
        this.sheet = sheet;
    }
    
    /**
     * 해당 Object의 데이타가 마지막 변경된 시간을 설정한다.
     * 
     * @param lastModified
     *            변경된 시간
     */
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
    
    /**
     * 해당 Object의 데이타가 마지막으로 변경된 시간을 리턴한다.
     * 
     * @return 변경된 시간
     */
    public long getLastModified() {
        return lastModified;
    }
}
