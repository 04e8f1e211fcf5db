package com.adventnet.tools.update.installer;

/** Stand-in for the patch tool's ConsoleOut: its console. */
public class ConsoleOut {
    public static void println(String message) {
        System.out.println(message);
    }
}
