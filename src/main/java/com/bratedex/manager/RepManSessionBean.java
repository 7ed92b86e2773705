/*
 * Keeps one ordered list of registered app server names, shared by all bean instances and guarded
 * by locking on the list. The first name still registered counts as the primary app server. This
 * manager always reports itself as the primary replication manager, named by its lowercased
 * canonical host name.
 */
package com.bratedex.manager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * The replication manager: keeps the app servers that registered, in the order they came.
 */
public class RepManSessionBean implements SessionBean {

    // shared by all instances of this stateless bean
    private static final List<String> appServers = new ArrayList<String>();

    public boolean isPrimary() throws RemoteException {
        // one replication manager runs, and it is the primary
        return true;
    }

    public String getPrimaryReplicationManager() throws RemoteException {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName().toLowerCase();
        } catch (UnknownHostException uhe) {
            throw new ServerException("ERROR: HOST NAME UNKNOWN", uhe);
        }
    }

    /**
     * A repeated name is ignored, so each server appears once and keeps its place in the order.
     */
    public void register(String replica) {
        synchronized (appServers) {
            if (!appServers.contains(replica))
                appServers.add(replica);
        }
        System.out.println("INFO: APPSERVER REGISTERED: " + replica);
    }

    public void unregister(String replica) {
        synchronized (appServers) {
            appServers.remove(replica);
        }
        System.out.println("INFO: APPSERVER UNREGISTERED: " + replica);
    }

    public String getPrimaryAppServer() {
        synchronized (appServers) {
            // An empty list gives null. When the first server unregisters, the next one in
            // registration order becomes primary.
            return appServers.isEmpty() ? null : appServers.get(0);
        }
    }

    public void ejbCreate() {}
    public void setSessionContext(SessionContext ctx) {}
    public void ejbActivate() {}
    public void ejbPassivate() {}
    public void ejbRemove() {}
}
