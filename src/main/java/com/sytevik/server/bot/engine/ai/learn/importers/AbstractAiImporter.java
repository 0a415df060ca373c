/*
 * Base class for importers that turn an input of type T into ModelAiKnowledgeBase entries.
 * Subclasses implement start and hand each built entry to doItem, which forwards it to the
 * callback registered with onItem. Failures go through doError to the onError callback, or to the
 * inherited logger when no error callback is set. Callbacks must therefore be registered before
 * start is called. The name is fixed at construction, and the language and bot id are set through
 * fluent setters.
 */
package com.sytevik.server.bot.engine.ai.learn.importers;

import com.sytevik.server.persistence.storebot.model.ModelAiKnowledgeBase;

import org.taldaza.commons.Delegates;
import org.taldaza.commons.logging.AbstractLogEmitter;

// importatori tramite i quali si importa la documentazione da indicizzare.

public abstract class AbstractAiImporter<T>
        extends AbstractLogEmitter {

    // region fields

    private Delegates.Callback<ModelAiKnowledgeBase> _callback_on_item;
    private Delegates.CallbackEntry<String, Throwable> _callback_on_error;
    private final String _name;
    private String _lang;
    private String _bot_id;

    // endregion

    // region ctor

    public AbstractAiImporter(final String name) {
        _name = name;
        // Defaults to an empty string. AiImporterTable uses this value for rows that carry no
        // language of their own.
        _lang = "";
    }

    // endregion

    // region public api

    public abstract void start(T input);

    public final void onItem(final Delegates.Callback<ModelAiKnowledgeBase> callback) {
        _callback_on_item = callback;
    }

    public final void onError(final Delegates.CallbackEntry<String, Throwable> callback) {
        _callback_on_error = callback;
    }

    public String name() {
        return _name;
    }

    public String lang() {
        return _lang;
    }

    public AbstractAiImporter lang(String value) {
        _lang = value;
        return this;
    }

    public String botId() {
        return _bot_id;
    }

    public AbstractAiImporter botId(String value) {
        _bot_id = value;
        return this;
    }

    // endregion

    // region internal callback caller

    protected final void doItem(final ModelAiKnowledgeBase item) {
        Delegates.invoke(_callback_on_item, item);
    }

    protected final void doError(final String method_name, final Throwable t) {
        // Without an error callback, the error is logged through AbstractLogEmitter instead, so
        // failures are never dropped silently.
        if (null != _callback_on_error) {
            Delegates.invoke(_callback_on_error, method_name, t);
        } else {
            super.error(method_name, t);
        }
    }

    // endregion

}
