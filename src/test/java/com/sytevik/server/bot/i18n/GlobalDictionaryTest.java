/*
 * Reads texts from the GlobalDictionary singleton by language and key, with optional arguments
 * filled in. It checks Italian texts, the fallback to default texts for a language without texts
 * and for a null language, and a key from the second registered dictionary.
 */
package com.sytevik.server.bot.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The bot commands' texts as CommandManager and the Cmd* commands read them: by the bot's language,
 * with the default texts when the language has none, arguments filled in, both registered dictionaries.
 */
class GlobalDictionaryTest {

    @Test
    void textsByLanguageWithFallback() {
        final GlobalDictionary dictionary = GlobalDictionary.instance();

        // The third argument fills the text's placeholder with the block name.
        assertEquals("Pulsante Inizia impostato sul blocco 'welcome'.",
                dictionary.get("it", "command_start_on", "welcome"));
        // A language tag with a region, 'it_IT', still gets the Italian text.
        assertEquals("Mi dispiace Anna, non c'è niente da rispondere a quel comando.",
                dictionary.get("it_IT", "command_empty", "Anna"));
        // no French texts: the default ones
        assertEquals("Persistent menu set.", dictionary.get("fr", "command_menu_on"));
        // A null language also gets the default texts.
        assertEquals("Get Started button removed.", dictionary.get(null, "command_start_off"));
        // second registered dictionary
        assertEquals("Mi dispiace, non posso mostrare questa risposta su questo canale.",
                dictionary.get("it", "error_cannot_understand_output"));
    }
}
