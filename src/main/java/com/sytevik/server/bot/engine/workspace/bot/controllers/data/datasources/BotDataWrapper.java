/*
 * Pairs a BotDataList with the datasource or pipeline that produced it. Callers can then read the
 * items together with the total count and whether more data follows. Each constructor sets at most
 * one source. countData and hasNextData ask the pipeline first, then the datasource. They give 0
 * and false when neither is set or when the source throws.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources;

import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datapipelines.BotDatapipeline;

import java.util.ArrayList;
import java.util.Collection;

import org.taldaza.commons.util.JsonItem;

public class BotDataWrapper {


    private final BotDataList _data_list;
    private final BotDatasource _data_source;
    private final BotDatapipeline _data_pipeline;


    public BotDataWrapper() {
        // With the default constructor there is an empty list and no source, so isEmpty is true,
        // count is 0 and hasNext is false.
        _data_list = new BotDataList(new ArrayList<>());
        _data_source = null;
        _data_pipeline = null;
    }

    public BotDataWrapper(BotDatasource source, BotDataList list) {
        _data_list = list;
        _data_source = source;
        _data_pipeline = null;
    }

    public BotDataWrapper(BotDatapipeline source, BotDataList list) {
        _data_list = list;
        _data_source = null;
        _data_pipeline = source;
    }

    @Override
    public String toString() {
        // Errors are caught so that printing a wrapper never throws.
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("count=").append(count());
            sb.append(", ");
            sb.append("hasNext=").append(hasNext());
            return sb.toString();
        } catch (Throwable t) {
            return t.toString();
        }
    }

    // utils
    // ------------------------------------------------------------------------

    public boolean isEmpty() {
        // A list with no datasource or pipeline counts as empty even when it holds items.
        if (null != _data_list && (hasDatasource() || hasPipeline())) {
            return _data_list.toList().isEmpty();
        }
        return true;
    }

    public Collection<JsonItem> list() {
        return _data_list.toList();
    }

    public int count() {
        return countData();
    }

    public boolean hasNext() {
        return hasNextData();
    }


    // private
    // ------------------------------------------------------------------------

    private boolean hasPipeline() {
        return null != _data_pipeline;
    }

    private boolean hasDatasource() {
        return null != _data_source;
    }

    private int countData() {
        // Any Throwable from the source becomes a count of 0 rather than reaching the caller.
        try {
            if (hasPipeline()) {
                return _data_pipeline.countData();
            } else if (!hasDatasource()) {
                return 0;
            } else {
                return _data_source.countData();
            }
        } catch (Throwable e) {
            return 0;
        }
    }

    private boolean hasNextData() {
        try {
            if (hasPipeline()) {
                return _data_pipeline.hasNextData();
            } else if (!hasDatasource()) {
                return false;
            } else {
                return _data_source.hasNextData();
            }
        } catch (Throwable e) {
            return false;
        }
    }


}
