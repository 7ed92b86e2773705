/*
 * Runs a command on a remote host by spawning the local ssh program with the host and command as
 * arguments. A failure to spawn becomes a ServerException naming both.
 */
package com.bratedex.accounts;

import java.io.IOException;
import java.rmi.ServerException;

/**
 * Starts a command on another server over ssh, without waiting for it.
 */
public class ProcessLauncher {

    public static void launch(String server, String command) throws ServerException {
        try {
            new ProcessBuilder("ssh", server, command).inheritIO().start();
        } catch (IOException ioe) {
            throw new ServerException("ERROR: CANNOT START " + command + " ON " + server, ioe);
        }
    }
}
