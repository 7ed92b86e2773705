package com.bratedex.clients;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class Client {
    public Client() {}
    /**
     * Takes JNDI provider settings from system properties or a jndi.properties file.
     */
    public static void main(String[] args) {}
    public static Context getInitialContext() throws NamingException {
        return new InitialContext();
    }
}
