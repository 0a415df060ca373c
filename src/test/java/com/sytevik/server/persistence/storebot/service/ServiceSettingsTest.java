/*
 * Checks how a bot's settings store paused chats: a chat id paused on its own, a '*' entry that
 * pauses every chat, and the rule that lifting the global pause removes only '*' and leaves chats
 * paused one by one. A random store name keeps the paused set empty at the start.
 */
package com.sytevik.server.persistence.storebot.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Chat pause and resume as the bot commands drive them: one chat, all chats through the "*" entry, and what
 * stays paused when the global pause is lifted.
 */
class ServiceSettingsTest {

    @Test
    void pauseAndResumeChats() {
        final ServiceSettings settings = ServiceSettings.instance("settings-" + UUID.randomUUID());

        settings.addPausedChat("u1");
        assertTrue(settings.isPausedChat("u1"));
        assertFalse(settings.isPausedChat("u2"));

        settings.pauseAllChats(true);
        assertTrue(settings.isPausedChat("u2"));
        // The global pause is kept as a '*' element of the same set, not as a separate flag.
        assertEquals(Set.of("u1", "*"), settings.pausedChats());

        // lifting the global pause keeps the chat paused on its own
        settings.pauseAllChats(false);
        assertFalse(settings.isPausedChat("u2"));
        assertTrue(settings.isPausedChat("u1"));

        // a chat paused while all chats are paused stays paused when the global pause is lifted
        settings.pauseAllChats(true);
        settings.addPausedChat("u3");
        settings.pauseAllChats(false);
        // u3 was added while '*' was present; it is kept as an entry of its own, so it stays
        // paused.
        assertTrue(settings.isPausedChat("u3"));

        settings.removePausedChat("u1");
        settings.removePausedChat("u3");
        assertFalse(settings.isPausedChat("u1"));
        // Both chats removed and '*' gone, so the set is empty and no entry was left behind.
        assertTrue(settings.pausedChats().isEmpty());
    }
}
