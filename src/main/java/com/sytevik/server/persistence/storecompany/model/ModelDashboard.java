/*
 * Wraps one dashboard document of the sys_dashboard collection as a key/value model. Each document
 * is tied to its owning user id and holds that user's application and widget lists plus the last
 * access time. Timestamp writes go through lastAccessDate(long), which also stores a formatted
 * copy, so both fields change together. A model built with the no-argument constructor is stamped
 * with the current time at creation, while one wrapping an existing item keeps whatever it already
 * holds.
 */
package com.sytevik.server.persistence.storecompany.model;

import com.sytevik.server.persistence.BaseModel;

import java.util.Collection;
import java.util.Map;

import org.taldaza.commons.util.DateUtils;
import org.taldaza.commons.util.DateWrapper;
import org.taldaza.ext.db.model.MapDocument;

public class ModelDashboard extends BaseModel {

    public static final String COLLECTION = "sys_dashboard";
    public static final String FLD_USER_UID = "user_id";
    public static final String FLD_LAST_ACCESS_DATE = "last_access_date";
    public static final String FLD_LAST_ACCESS_DATE_FMT = "last_access_date_fmt";
    public static final String FLD_APPLICATIONS = "applications";
    public static final String FLD_WIDGETS = "widgets";

    // -----------------------------------------------------------------------
    // ctor
    // -----------------------------------------------------------------------

    public ModelDashboard() {
        // Stamps new dashboards with the current time through setAccessNow; the item constructor
        // skips this so loaded documents keep their stored access date.
        init();
    }

    public ModelDashboard(final Object item) {
        super(item);
    }

    // -----------------------------------------------------------------------
    // PUBLIC
    // -----------------------------------------------------------------------

    public String userId() {
        return super.getString(FLD_USER_UID);
    }

    public ModelDashboard userId(final String value) {
        super.put(FLD_USER_UID, value);
        return this;
    }

    public long lastAccessDate() {
        return super.getLong(FLD_LAST_ACCESS_DATE);
    }

    public ModelDashboard lastAccessDate(final long value) {
        // Zero or negative values are ignored entirely, so neither the raw nor the formatted date
        // changes and the previous values remain.
        if (value > 0) {
            super.put(FLD_LAST_ACCESS_DATE, value);
            // formatted date
            final DateWrapper date = new DateWrapper(value);
            // Keeps the formatted field in step with the raw millisecond value, rendered with the
            // third entry of DateWrapper.PATTERNS.
            lastAccessDateFmt(date.toString(DateWrapper.PATTERNS[2]));
        }
        return this;
    }

    public String lastAccessDateFmt() {
        return super.getString(FLD_LAST_ACCESS_DATE_FMT);
    }

    public ModelDashboard lastAccessDateFmt(final String value) {
        super.put(FLD_LAST_ACCESS_DATE_FMT, value);
        return this;
    }

    public Collection<Map<String, Object>> applications() {
        return super.getList(FLD_APPLICATIONS);
    }

    public Collection<Map<String, Object>> widgets() {
        return super.getList(FLD_WIDGETS);
    }

    public void setAccessNow() {
        // Goes through lastAccessDate so the formatted copy is refreshed as well.
        lastAccessDate(DateUtils.now().getTime());
    }

    // -----------------------------------------------------------------------
    // PRIVATE
    // -----------------------------------------------------------------------

    private void init() {
        setAccessNow();
    }

    // SUBCLASSES


    public static class Application extends MapDocument {

        /**
         * Field names for application entries nested in the dashboard; the class adds no behaviour
         * of its own beyond MapDocument.
         */
        public static final String FLD_UID = "uid";
        public static final String FLD_NAME = "name";
        public static final String FLD_ICON = "icon";
        public static final String FLD_URL = "url";

    }


}
