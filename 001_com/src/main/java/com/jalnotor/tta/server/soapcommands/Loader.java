/*
 * Holds the fixed, ordered list of fully qualified class names for the web service commands and
 * returns one by index. COMMAND_COUNT is the length of that list, 19 entries. An index outside 0
 * to 18 gives an empty string instead of an exception; for example getCommand(19) or
 * getCommand(-1) returns "". Adding a command means appending its class name, which raises the
 * count by one.
 */
package com.jalnotor.tta.server.soapcommands;

/**
 * Helper class to store the names of the implemented Webservices commands
 * This should be modifyed if a new webservices command is added
 */
public class Loader {

    //@formatter:off
    private static final String[] commands = {
    /*0*/"com.jalnotor.tta.server.soapcommands.SKID",
    /*1*/"com.jalnotor.tta.server.soapcommands.ListSessions",
    /*2*/"com.jalnotor.tta.server.soapcommands.Event",
    /*3*/"com.jalnotor.tta.server.soapcommands.Status",
    /*4*/"com.jalnotor.tta.server.soapcommands.Query",
    /*5*/"com.jalnotor.tta.server.soapcommands.ServerOutpost",
    /*6*/"com.jalnotor.tta.server.soapcommands.Array",
    /*7*/"com.jalnotor.tta.server.soapcommands.Print",
    /*8*/"com.jalnotor.tta.server.soapcommands.EmulatorSession",
    /*9*/"com.jalnotor.tta.server.soapcommands.Admin",
    /*10*/"com.jalnotor.tta.server.soapcommands.Utility",
    /*11*/"com.jalnotor.tta.server.soapcommands.WebtopSession",
    /*12*/"com.jalnotor.tta.server.soapcommands.WebtopContent",
    /*13*/"com.jalnotor.tta.server.soapcommands.User",
    /*14*/"com.jalnotor.tta.server.soapcommands.DataStore",
    /*15*/"com.jalnotor.tta.server.soapcommands.Launch",
    /*16*/"com.jalnotor.tta.server.soapcommands.Gateway",
    /*17*/"com.jalnotor.tta.server.soapcommands.AppServer",
    /*18*/"com.jalnotor.tta.server.soapcommands.Application",
    };
    //@formatter:on
    public static final int COMMAND_COUNT = commands.length;

    /**
     * A caller can loop from 0 while the index is below COMMAND_COUNT to visit every name in
     * order.
     */
    public static String getCommand(int index) {
        return (index >= 0 && index < COMMAND_COUNT) ? commands[index] : "";
    }
}
