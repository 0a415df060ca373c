/*
 * Checked exception with a fixed message saying the caller is not authorized to run a command.
 */
package com.sytevik.server.bot.commands.exceptions;

public class AuthCommandException extends Exception{
    public AuthCommandException() {
        super("You are not authorized to execute this command.");
    }
}
