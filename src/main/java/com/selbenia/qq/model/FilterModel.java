/*
 * Holds a numeric source id paired with an effect name; both are set by the constructor and can be
 * replaced through the setters without any checks.
 */
package com.selbenia.qq.model;

public class FilterModel {

    private int sourceId;
    private String effectName;


    public FilterModel(int sourceId,String effectName){
        this.sourceId=sourceId;
        this.effectName=effectName;
    }


    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public String getEffectName() {
        return effectName;
    }

    public void setEffectName(String effectName) {
        this.effectName = effectName;
    }

}
