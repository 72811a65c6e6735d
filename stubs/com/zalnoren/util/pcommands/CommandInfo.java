package com.zalnoren.util.pcommands;

/**
 * Stand-in for the console's command description, which can't be had here: the names of a command,
 * its help text, and its parameters with their help.
 */
public class CommandInfo {

    public final String[] names;

    public final String help;

    public final String[] params;

    public CommandInfo(String[] names, String help, String[] params) {
        this.names = names;
        this.help = help;
        this.params = params;
    }
}
