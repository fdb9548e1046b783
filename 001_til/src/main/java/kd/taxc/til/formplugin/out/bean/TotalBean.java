/*
 * Groups a count, a sale type string and a list of DynamicObject records into one mutable value,
 * which is filled through the constructor or the setters.
 */
package kd.taxc.til.formplugin.out.bean;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class TotalBean {
    private int count;
    private String saleType;
    /**
     * The list is kept by reference, so changes made to the list returned by getDynamicObjectList
     * show up in this bean.
     */
    private List<DynamicObject> dynamicObjectList;

    public TotalBean(int count, String saleType, List<DynamicObject> dynamicObjectList) {
        this.count = count;
        this.saleType = saleType;
        this.dynamicObjectList = dynamicObjectList;
    }


    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getSaleType() {
        return saleType;
    }

    public void setSaleType(String saleType) {
        this.saleType = saleType;
    }

    public List<DynamicObject> getDynamicObjectList() {
        return dynamicObjectList;
    }

    public void setDynamicObjectList(List<DynamicObject> dynamicObjectList) {
        this.dynamicObjectList = dynamicObjectList;
    }

}
