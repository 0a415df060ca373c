package com.sytevik.server.persistence;

import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.db.arango.serialization.ArangoMapDocument;

/**
 * Every model gets a key when it is built, so it can be stored without setting one.
 */
public class BaseModel
        extends ArangoMapDocument {

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    public BaseModel() {
        checkId();
    }

    public BaseModel(Object item) {
        super(item);
        checkId();
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private void checkId() {
        // An item that already carries a key with text keeps it.
        if (!StringUtils.hasText(key())) {
            key(uuid());
        }
    }

    // ------------------------------------------------------------------------
    //                      s t a t i c
    // ------------------------------------------------------------------------

    public static ArangoMapDocument clone(Object item) {
        // A null item gives null, not an empty document.
        if (null != item) {
            // The copy keeps every field of the item except the key.
            ArangoMapDocument new_item = new ArangoMapDocument(item);
            // sovrascrive la chiave per inserire come nuovo item
            new_item.put("_key", uuid());
            return new_item;
        }
        return null;
    }

}
