/*
 * Checked exception with a fixed message requiring that the first command be the authentication
 * command.
 */
package com.sytevik.server.bot.commands.exceptions;

public class AuthCommandNotFirst extends Exception{
    public AuthCommandNotFirst() {
        super("First Command must always be the authentication command.");
    }
}
