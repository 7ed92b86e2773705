/*
 * Runs the command-line Client through a full account life cycle against the in-process app
 * server, checking the last line it prints for each job.
 */
package com.bratedex.clients;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import host.AppServer;

public class ClientTest {

    // runs the client and returns the last line it printed
    private static String run(String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            Client.main(args);
        } finally {
            System.setOut(stdout);
        }
        // split drops the trailing empty piece after the final newline, so the last element is the
        // final printed line.
        String[] lines = out.toString().split("\n");
        return lines[lines.length - 1];
    }

    @Test
    public void clientDoesTheAccountJobs() throws Exception {
        AppServer.start();
        // The SSN also serves as the suffix of the login name.
        String ssn = String.valueOf(System.currentTimeMillis() % 1000000000 + 500000000);
        String name = "client" + ssn;
        // With no arguments, the client is expected to print a usage line.
        assertTrue(run().startsWith("usage: "));
        assertEquals("CreateAccount Successful", run("create", "Ada", "Lovelace", name, "secret", ssn));
        assertEquals("ERROR: User not logged in!", run("view", name));
        assertEquals("Ada Lovelace", run("login", name, "secret"));
        assertEquals("EditAccount Successful", run("edit", "Ann", "Smith", "new", name));
        assertEquals("Ann Smith", run("view", name));
        assertEquals("void", run("logout", name));
    }
}
