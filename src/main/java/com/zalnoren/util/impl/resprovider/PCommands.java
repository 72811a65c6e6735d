package com.zalnoren.util.impl.resprovider;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.Bundle;

/**
 * The pluggable commands implementation for the Res Provider bundle 
 */
public class PCommands implements PluggableCommands {
	
    /**
     * The Res Provider bundle pluggable commands 
     */
    static CommandInfo COMMAND_INFO[] = {
        new CommandInfo(new String[] {"list", "ls"}, "lists available resource types", null),
        new CommandInfo(new String[] {"typeInfo", "t"}, "Prints exporting bundles of a resource type(s)", 
        		new String[] {"Type { Type}", "The resource types list"}),
        new CommandInfo(new String[] {"bundleInfo", "b"}, "Prints the resource type(s) exported by specified bundle", 
        		new String[] {"ID { ID}", "A list of bundle IDs"}),
    };
	
    public String getGroupHelpMessage() {
        return "Holds the commands of the Resource Provider service";
    }
	
    public String getGroupName() {
        return "rp";
    }
	
    public CommandInfo[] getCommandsInfo() {
        return COMMAND_INFO;
    }
	
    public void executeCommand(String command, String[] params, PrintStream writer) {
        // Each command answers to both its long and short name. Unknown commands are ignored
        // without output.
        if ("ls".equals(command) || "list".equals(command)) {
            list(writer);
        } else if ("t".equals(command) || "typeInfo".equals(command)) {
            infoType(params, writer);
        } else if ("b".equals(command) || "bundleInfo".equals(command)) {
            infoBundle(params, writer);
        }
    }

    /**
     * Implementation of the Res Provider 'list' command 
     * @param writer instance of the writer
     */
    private void list(PrintStream writer) {
        // Only type names are printed, in Hashtable key order, which is unspecified.
        Hashtable types = Resources.types;
        for (Enumeration e = types.keys(); e.hasMoreElements();) {
            writer.println(e.nextElement());
        }
    }    

    /**
     * Implementation of the Res Provider 'typeInfo' command. Prints exporting bundles of a resource type(s).
     * @param writer instance of the writer
     * @param params parameter list instances of <code>String</code> type 
     */
    private void infoType(String[] params, PrintStream writer) {
        if (params.length <= 0) {
            writer.println("Please specify a list of resource types");
            return;
        }

        for (int i = 0; i < params.length; i++) {
            Type type = (Type)Resources.types.get(params[i]);
            if (type == null) {
                writer.println(com.zalnoren.util.propertiesfile.NLS.fmt("Resource type \"{0}\" is not defined.", params[i]));
            } else if (type.bundlesList.size() == 1 || type.bundlesList.elementAt(0) == null) {
                // setResources stores its file system file with no bundle
                writer.println(com.zalnoren.util.propertiesfile.NLS.fmt("Resource type \"{0}\" is external.", params[i]));
            } else {
                writer.println(com.zalnoren.util.propertiesfile.NLS.fmt("Resource type \"{0}\" exporters:", params[i]));
                // Each exporter takes two slots, so m steps by 2. Slot m holds the Bundle, or for a
                // PropertiesLoader service the marker object that Type.toString writes, while range
                // slots m and m+1 hold parallel int arrays that are printed as pairs x[r]:y[r].
                for (int m = 0; m < type.bundlesList.size(); m += 2) {
                    if (!(type.bundlesList.elementAt(m) instanceof Bundle)) {
                        writer.print(Type.toString(new StringBuffer("  "), type.bundlesList.elementAt(m),
                            (String)type.bundlesList.elementAt(m + 1), null, null));
                        continue;
                    }
                    Bundle bundle = (Bundle)type.bundlesList.elementAt(m);
                    String name = bundle.getSymbolicName();
                    // Falls back to the Bundle-Name manifest header when the bundle has no
                    // symbolic name.
                    if (name == null) {
                        name = bundle.getHeaders().get("Bundle-Name"); 
                    }
                    writer.print("  Bundle #" + bundle.getBundleId() + " ("+name+")");
                    int[] x = (int[])type.range.elementAt(m);
                    int[] y = (int[])type.range.elementAt(m + 1);
                    if (x != null && x.length > 0) {
                        writer.print(", range ");
                        for (int r = 0; r < x.length; r++) {
                            writer.print(x[r]);
                            writer.print(':');
                            writer.print(y[r]);
                            writer.print(' ');
                        }
                    }
                    writer.println();
                }
            }
        }
    }

    /**
     * Implementation of the Res Provider 'bundleInfo' command. Prints the resource types exported by a specified bundle.
     *  @param writer instance of the writer
     * @param params parameter list instances of <code>String</code> type 
     */
    private void infoBundle(String[] params, PrintStream writer) {
        if (params.length <= 0) {
            writer.println("Please specify a list of bundle IDs");
            return;
        }
        Long bid = null;
        for (int i = 0; i < params.length; i++) {
            try {
                // Long.decode also accepts hex such as "0x1F" and octal such as "017". A bad ID
                // stops the whole command, after the earlier IDs have already been printed.
                bid = Long.decode(params[i]);
            } catch (NumberFormatException ne) {
                writer.println(com.zalnoren.util.propertiesfile.NLS.fmt("Illegal bundle ID {0}", params[i]));
                return;
            }
            // Prints whatever Resources.bundles maps to this ID.
            writer.println(com.zalnoren.util.propertiesfile.NLS.fmt("Resource types provided by bundle #{0}: {1}", bid, Resources.bundles.get(bid)));
        }
    }

}
