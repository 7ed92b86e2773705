/*
 * Command-line client that picks an account operation from the first argument, runs it on a remote
 * accounts bean found through JNDI, and prints the returned result object. Each accounts() call
 * does a fresh lookup and creates a new bean.
 */
package com.bratedex.clients;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import com.bratedex.accounts.AccountsHomeRemote;
import com.bratedex.accounts.AccountsRemote;

import util.ResultObject;

public class Client {
    public Client() {}
    public static void main(String[] args) throws Exception {
        ResultObject result;
        // An empty argument array becomes "" so it reaches the usage message instead of failing on
        // args[0]. Too few arguments after a valid command still throw
        // ArrayIndexOutOfBoundsException.
        switch (args.length == 0 ? "" : args[0]) {
            case "create":
                // args[5] must parse as an int, otherwise NumberFormatException is thrown before
                // any result is printed.
                result = accounts().createAccount(args[1], args[2], args[3], args[4], Integer.parseInt(args[5]));
                break;
            case "login":
                result = accounts().loginAccount(args[1], args[2]);
                break;
            case "view":
                result = accounts().viewAccount(args[1]);
                break;
            case "edit":
                result = accounts().editAccount(args[1], args[2], args[3], args[4]);
                break;
            case "logout":
                result = accounts().logoutAccount(args[1]);
                break;
            default:
                System.out.println("usage: create <first_name> <last_name> <login_name> <password> <id>"
                    + " | login <login_name> <password> | view <login_name>"
                    + " | edit <first_name> <last_name> <password> <login_name> | logout <login_name>");
                return;
        }
        System.out.println(result);
    }
    public static Context getInitialContext() throws NamingException {
        // A no-argument InitialContext reads its provider settings from the environment, such as
        // jndi.properties or system properties.
        return new InitialContext();
    }
    private static AccountsRemote accounts() throws Exception {
        Object ref = getInitialContext().lookup("AccountsHomeRemote");
        AccountsHomeRemote home = (AccountsHomeRemote) PortableRemoteObject.narrow(ref, AccountsHomeRemote.class);
        // The int cast keeps only the low 32 bits of nanoTime, so the value passed to create can
        // be negative.
        return home.create((int) System.nanoTime());
    }
}
