package com.sytevik.server.bot.engine.workspace.bot.controllers.statements.ontologies;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.controllers.session.BotSessionField;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;

/**
 * Mantiene el contexto para el aprendizaje de los nuevos nodos.
 * Cuando el bot encuentra alguna entidad en un enunciado, y esta no existe entonces el bot le consulta a los operadores humanos.
 * El proceso de aprendizaje consiste en recordar el contexto de la última entidad, mediante esta clase, para cuando el bot reciba un nuevo
 * comentario (generalmente el nombre de la entidad) pueda asociar con la entidad correspondiente.
 * <p>
 * Ejemplo:
 * <p>
 * usuario
 * vs?
 * <p>
 * bot
 * No conozco [vs], que me puedes decir de él?
 * <p>
 * operador
 * vs es el código del euro cruzando contra el dolar
 * <p>
 * bot
 * OK, se ha creado el nuevo nodo.
 * <p>
 * En el anterior ejemplo
 * 'vs' es la entidad desconocida
 */
public class BotOntologyKnowledgeContext extends BotSessionField {

    /**
     * Session key under which the serialized ContextItem is stored; each setter on the item
     * rewrites this field.
     */
    private static final String SESS_FIELD_ID = "__conv__context";

    public BotOntologyKnowledgeContext(final Bot bot) {
        super(bot, SESS_FIELD_ID);
    }

    @Override
    public ContextItem get() {
        // The first read seeds the session with an empty serialized item, so later reads always
        // wrap stored text and setters have a field to overwrite.
        if (!super.exists()) {
            final String value = new ContextItem(this, null).toString();
            super.set(value);
        }
        // Each call returns a new wrapper over the current session text, so an item fetched
        // earlier does not see writes made through another one.
        return new ContextItem(this, super.get());
    }

    public boolean isEmpty() {
        // Goes through get(), so even this check creates the session field when it is missing.
        return this.get().isEmpty();
    }

    // /////////////////////////////////////////////////////////////////////////
    // STATIC
    // /////////////////////////////////////////////////////////////////////////

    public static class ContextItem extends JsonItem {

        private static final String FLD_ENTITY = "entity";
        private static final String FLD_ARGUMENT = "argument";
        private final BotSessionField _parent;

        public ContextItem(final BotSessionField parent, final Object item) {
            super(item);
            _parent = parent;
        }

        // ////////////////////////////////////////
        // PUBLIC
        // ////////////////////////////////////////

        public void clear() {
            // Keys are blanked rather than removed, and the result is written back at once;
            // changing the item without the parent write would not persist.
            super.put(FLD_ENTITY, "");
            super.put(FLD_ARGUMENT, "");
            _parent.set(this.toString());
        }

        /**
         * Obtiene la entidad del contexto.
         * La entidad debe ser el propio JSON que forma parte del statement, es decir, si el statement es
         * Usuario: vs?
         * Bot: No conozco vs..
         * la entidad es "vs" y en json es:
         * {"content": "vs", "typ": "entity"}
         */
        public JSONObject entity() {
            // Text that is not a JSON object yields an empty object, so this never returns null.
            final String str = super.getString(FLD_ENTITY);
            return StringUtils.isJSONObject(str) ? new JSONObject(str) : new JSONObject();
        }

        /**
         * Takes JSON text and stores it as a plain string, not a nested object; entity() parses it
         * back on every read.
         */
        public void entity(final String entity_json) {
            super.put(FLD_ENTITY, entity_json);
            _parent.set(this.toString());
        }

        /**
         * Obtiene el argumento del contexto.
         * El argumento es la pregunta del usuario.
         * Si la entidad es "vs" en el statement
         * 'Cuales son los primeros pasos con vs'
         * Luego el argumento es: 'Cuales son los primeros pasos con e'
         */
        public JSONObject argument() {
            final String str = super.getString(FLD_ARGUMENT);
            return StringUtils.isJSONObject(str) ? new JSONObject(str) : new JSONObject();
        }

        public void argument(final String argument_json) {
            super.put(FLD_ARGUMENT, argument_json);
            _parent.set(this.toString());
        }

        public boolean hasEntity() {
            final JSONObject item = this.entity();
            // True only when the stored entity parses to an object with at least one key.
            return (null != item) && (item.length() > 0);
        }

        public boolean equalsEntity(final JSONObject other) {
            final JSONObject item = this.entity();
            // Compares serialized text ignoring case, so both objects must serialize to the same
            // text apart from letter case.
            return StringUtils.toString(item).equalsIgnoreCase(StringUtils.toString(other));
        }

        public boolean hasArgument() {
            final JSONObject item = this.argument();
            return (null != item) && (item.length() > 0);
        }
    }
}
