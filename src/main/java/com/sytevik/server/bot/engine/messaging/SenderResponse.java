/*
 * Holds a decoded channel API reply as a JSON item with fixed keys for raw content and error
 * details. Drivers fill it through chained setters, and Sender reads isError, errorCode and
 * errorMessage to decide whether a send failed and how to report it.
 */
package com.sytevik.server.bot.engine.messaging;

import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;

public class SenderResponse extends JsonItem {

    private static final String FLD_RAW_CONTENT = "raw_content";
    private static final String FLD_ERROR_CODE = "error_code";
    private static final String FLD_ERROR_MESSAGE = "error_message";
    private static final String FLD_ERROR_TYPE = "error_type";
    private static final String FLD_ERROR_TRACE = "error_trace";

    /**
     * Each setter stores its value under the matching key and returns this, so calls can be
     * chained, e.g. new SenderResponse().errorCode(code).errorMessage(text).
     */
    public SenderResponse rawContent(String value){
        super.put(FLD_RAW_CONTENT, value);
        return this;
    }

    public String rawContent(){
        return super.getString(FLD_RAW_CONTENT);
    }

    public SenderResponse errorCode(String value){
        super.put(FLD_ERROR_CODE, value);
        return this;
    }

    public String errorCode(){
        return super.getString(FLD_ERROR_CODE);
    }

    public SenderResponse errorMessage(String value){
        super.put(FLD_ERROR_MESSAGE, value);
        return this;
    }

    public String errorMessage(){
        return super.getString(FLD_ERROR_MESSAGE);
    }

    public SenderResponse errorType(String value){
        super.put(FLD_ERROR_TYPE, value);
        return this;
    }

    public String errorType(){
        return super.getString(FLD_ERROR_TYPE);
    }

    public SenderResponse errorTrace(String value){
        super.put(FLD_ERROR_TRACE, value);
        return this;
    }

    public String errorTrace(){
        return super.getString(FLD_ERROR_TRACE);
    }

    /**
     * Only the error code decides failure: a reply that has an error message or type but a null or
     * empty code counts as success.
     */
    public boolean isError(){
        return StringUtils.hasText(this.errorCode());
    }
}
