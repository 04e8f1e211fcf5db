/*
 * Writes to standard output through one shared PrintStream built in the static block over the
 * stdout descriptor with a 128-byte buffer; print and println delegate to it, and main prints two
 * arguments in aligned columns.
 */
package com.calvodex.appgateway.shared.utils.inout;

import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class ConsoleOut {
    public static PrintStream out;
    static {
        FileOutputStream fdOut = new FileOutputStream(FileDescriptor.out);
        out = new PrintStream(new BufferedOutputStream(fdOut, 128), true);
    }

    public static void print(String msg){
        out.print(msg);
    }

    public static void println(String msg){
        out.println(msg);
    }

    /**
	 * Prints the first argument padded to 50 columns, followed by the second argument.
	 */
    public static void main(String[] args){
        ConsoleOut.print(args[0]);
        // Pads from the first argument's length up to column 50; e.g. a 12-character argument gets
        // 38 spaces.
        for(int i = args[0].length(); (50>i); i++ )
            ConsoleOut.print(" ");
        ConsoleOut.println(args[1]);
    }
}
