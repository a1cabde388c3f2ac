package com.evdalin.till.console;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * The till console: starts the app as Android does, under Robolectric, and plays the web app and
 * the host (devices, user, other apps) from a file of JSON lines (see README). Its standard output
 * carries one JSON line for each line it processed; everything else goes to standard error.
 */
public class Console {
    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("Usage: till FILE");
            System.exit(2);
        }
        // JUnit builds ConsoleSession itself, so the file reaches it through a system property.
        System.setProperty("till.file", args[0]);
        // Anything printed through System.out goes to standard error, so only the session's JSON
        // lines reach standard output.
        System.setOut(System.err);
        Result result = new JUnitCore().run(ConsoleSession.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // Exits with 1 on a failed run, and 2 was already used for a wrong usage.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
