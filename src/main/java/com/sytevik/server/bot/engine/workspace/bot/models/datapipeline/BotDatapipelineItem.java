/*
 * Holds one data-pipeline entry as a JSON object with two string keys, a datasource and an action.
 * Unlike the mail configuration wrappers, its setters return void, so calls cannot be chained.
 */
package com.sytevik.server.bot.engine.workspace.bot.models.datapipeline;

import org.taldaza.commons.util.JsonItem;

public class BotDatapipelineItem extends JsonItem {

    // region Fields

    private static final String FLD_DATASOURCE = "datasource";

    private static final String FLD_ACTION = "action";

    // endregion

    // region Constructors

    public BotDatapipelineItem() {
    }

    public BotDatapipelineItem(final Object item) {
        super(item);
    }

    // endregion

    // region DatapipelineSchema

    public String datasource() {
        return super.getString(FLD_DATASOURCE);
    }

    public void datasource(final String value) {
        super.put(FLD_DATASOURCE, value);
    }

    public String action() {
        return super.getString(FLD_ACTION);
    }

    public void action(final String value) {
        super.put(FLD_ACTION, value);
    }

    // endregion

}
