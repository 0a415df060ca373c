/*
 * Holds a single setting whose "value" field may contain any object; value() returns it raw, and
 * valueList() reads that same field as a list.
 */
package com.sytevik.server.persistence.storebot.model;

import com.sytevik.server.persistence.BaseModel;

import java.util.Collection;

public class ModelSetting extends BaseModel {

    public static final String COLLECTION = "settings";

    /////////////////////////////////////////
    ////// FIELDS:

    public static final String FLD_VALUE = "value";


    public ModelSetting(){
        super();
    }

    public ModelSetting(final Object item){
        super(item);
    }

    public Object value(){
        return super.get(FLD_VALUE);
    }

    public ModelSetting value(final Object value) {
        super.put(FLD_VALUE, value);
        return this;
    }


    /**
     * The collection is raw, so its element types are not checked; it is only meaningful when the
     * stored value is a list.
     */
    public Collection valueList(){
        return super.getList(FLD_VALUE);
    }

}
