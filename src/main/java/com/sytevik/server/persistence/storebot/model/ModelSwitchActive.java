package com.sytevik.server.persistence.storebot.model;

import com.sytevik.server.persistence.BaseModel;

import org.taldaza.commons.util.DateUtils;

/**
 * model per gestione dei trasferimenti tra operatori e utenti
 * <p>
 * caller: question
 * responder: answer
 */
public class ModelSwitchActive extends BaseModel {

    /* collection */
    public static final String COLLECTION = "switch_active";

    /* chiave */
    public static final String FLD_CALLER_ID = "caller_id";
    /**
     * The key fields come in pairs: each side of a switch is an id together with its channel, with
     * the caller on the question side and the responder on the operator side.
     */
    public static final String FLD_CALLER_CHANNEL = "caller_channel";
    public static final String FLD_RESPONDER_ID = "responder_id";
    public static final String FLD_RESPONDER_CHANNEL = "responder_channel";

    /* data */
    public static final String FLD_TIMESTAMP = "timestamp";

    /**
     * A new record gets a creation timestamp at once, so it is never stored without one.
     */
    public ModelSwitchActive() {
        init();
    }

    /**
     * init runs after super, so only a timestamp missing from the loaded item is filled in.
     */
    public ModelSwitchActive(Object item) {
        super(item);
        init();
    }

    // Propertys
    // ------------------------------------------------------------------------

    /**
     * caller id = question id
     *
     * @return
     */
    public String callerId() {
        return super.getString(FLD_CALLER_ID);
    }

    /**
     * caller id = question id
     *
     * @param value
     * @return
     */
    public ModelSwitchActive callerId(String value) {
        super.put(FLD_CALLER_ID, value);
        return this;
    }

    /**
     * caller channel
     *
     * @return
     */
    public String callerChannel() {
        return super.getString(FLD_CALLER_CHANNEL);
    }

    /**
     * caller channel
     *
     * @param value
     * @return
     */
    public ModelSwitchActive callerChannel(String value) {
        super.put(FLD_CALLER_CHANNEL, value);
        return this;
    }

    /**
     * responder id = operator id
     *
     * @return
     */
    public String responderId() {
        return super.getString(FLD_RESPONDER_ID);
    }

    /**
     * responder id = operator id
     *
     * @param value
     * @return
     */
    public ModelSwitchActive responderId(String value) {
        super.put(FLD_RESPONDER_ID, value);
        return this;
    }

    /**
     * responder channel
     *
     * @return
     */
    public String responderChannel() {
        return super.getString(FLD_RESPONDER_CHANNEL);
    }

    /**
     * responder channel
     *
     * @param value
     * @return
     */
    public ModelSwitchActive responderChannel(String value) {
        super.put(FLD_RESPONDER_CHANNEL, value);
        return this;
    }

    /**
     * timestamp
     *
     * @return
     */
    public long timestamp() {
        return super.getLong(FLD_TIMESTAMP);
    }

    /**
     * timestamp
     *
     * @param value
     * @return
     */
    public ModelSwitchActive timestamp(long value) {
        super.put(FLD_TIMESTAMP, value);
        return this;
    }

    // Private
    // ------------------------------------------------------------------------

    private void init() {
        // The has() check makes this a default, not an overwrite. Reloading an active switch keeps
        // the stored time when the switch started.
        if (!super.has(FLD_TIMESTAMP)) {
            this.timestamp(DateUtils.timestamp());
        }
    }


}
