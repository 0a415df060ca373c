/*
 * Reads a CSV file into rows keyed by column name and passes them to the table importer, which
 * builds one entry per row that has a uid. The separator defaults to a comma and must be set
 * before start(file_name) is called.
 */
package com.sytevik.server.bot.engine.ai.learn.importers.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.taldaza.commons.csv.CSVFileReader;
import org.taldaza.commons.util.FileUtils;

public class AiImporterTableCSV
        extends AiImporterTable{

    // constants

    private static final String NAME = "csv";

    // fields

    private char _separator;


    // constructor

    public AiImporterTableCSV() {
        super(NAME);
        _separator = ',';
    }

    // public api

    public AiImporterTableCSV separator(char value){
        _separator = value;
        return this;
    }
    public char separator(){
        return _separator;
    }

    public void start(final String file_name) {
        super.start(this.read(file_name));
    }

    // region private api

    private List<Map<String, String>> read(final String file_name){
        try {
            // A missing file, or any failure while reading, gives an empty list, so start imports
            // nothing. A read failure is also reported through doError under the name "read".
            if (FileUtils.exists(file_name)){
                final CSVFileReader reader = new CSVFileReader(file_name, _separator);
                return reader.readAllAsMap(true);
            }
        }catch (Throwable t){
            super.doError("read", t);
        }
        return new ArrayList<>();
    }

    // endregion

}
