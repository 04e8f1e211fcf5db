package com.adventnet.mfw;

/** Stand-in for the framework's ConsoleOut: the server's console. */
public class ConsoleOut {
    public static void println(String message) {
        System.out.println(message);
    }
}
