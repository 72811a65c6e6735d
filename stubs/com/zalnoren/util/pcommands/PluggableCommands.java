package com.zalnoren.util.pcommands;

import java.io.PrintStream;

/**
 * Stand-in for the service interface of the maker's framework console, which can't be had here.
 * A bundle registers it with the properties "group" and "description"; the console runs
 * "group command params..." through {@link #executeCommand(String, String[], PrintStream)}.
 */
public interface PluggableCommands {

    public String getGroupName();

    public String getGroupHelpMessage();

    public CommandInfo[] getCommandsInfo();

    public void executeCommand(String command, String[] params, PrintStream writer);
}
