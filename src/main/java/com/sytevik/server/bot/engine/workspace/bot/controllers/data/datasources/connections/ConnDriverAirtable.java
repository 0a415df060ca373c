/*
 * Turns a JSON response built around a "records" list into flat rows for the cached data pipeline
 * of the parent class. Each record's "fields" object becomes one row, with the record id copied in
 * under "id". Records without an id are logged and dropped, and records whose fields object is
 * empty are dropped silently. Text that is already a JSON array is used unchanged, and any other
 * text becomes an empty array.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.connections;

import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataSession;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDatasource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;

public class ConnDriverAirtable extends AbstractConnDriverCacheData {

    // ------------------------------------------------------------------------
    // f i e l d s
    // ------------------------------------------------------------------------

    public final static String TYPE = "airtable";
    /**
     * Key of the list that holds the records in an object response.
     */
    private final static String FLD_RECORDS = "records";
    /**
     * Key read from each record and written into its row.
     */
    private final static String FLD_ID = "id";
    private final static String FLD_FIELDS = "fields";

    // ------------------------------------------------------------------------
    // c o n s t r u c t o r
    // ------------------------------------------------------------------------

    public ConnDriverAirtable(BotDatasource ds, BotDataSession session_field) {
        super(ds, session_field);
    }

    // ------------------------------------------------------------------------
    // p u b l i c
    // ------------------------------------------------------------------------

    @Override
    protected JSONArray onData(String data) {
        return parse(data);
    }

    // ------------------------------------------------------------------------
    // p r i v a t e
    // ------------------------------------------------------------------------

    private JSONArray parse(String jdata) {
        // The object check runs first, so only text that fails it falls through to the array
        // branch.
        if (StringUtils.isJSON(jdata)) {
            return parseObject(new JsonItem(jdata));
        } else if (StringUtils.isJSONArray(jdata)) {
            return new JSONArray(jdata);
        } else {
            return new JSONArray();
        }
    }

    private JSONArray parseObject(JsonItem item) {
        JSONArray response = new JSONArray();
        JSONArray records = item.getJSONArray(FLD_RECORDS);

        // Rows keep the order of the records list.
        CollectionUtils.forEach(records, record -> {
            JsonItem irecord = new JsonItem(record);
            String id = irecord.getString(FLD_ID);
            if (StringUtils.hasText(id)) {
                JSONObject fields = irecord.getJSONObject(FLD_FIELDS);
                if (fields.length() > 0) {
                    // The id replaces any field of the same name. For example,
                    // {"id":"r1","fields":{"Name":"A"}} becomes the row {"Name":"A","id":"r1"}.
                    fields.put(FLD_ID, id);
                    response.put(fields);
                }
            } else {
                super
                        .botLogger()
                        .error("ConnDriverAirTable.parseObject", "Missing id in current record: " + record.toString());
            }
        });

        return response;
    }

}
