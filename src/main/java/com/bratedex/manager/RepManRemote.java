/*
 * Remote view of a replication-manager bean: it reports whether it is primary, names the primary
 * manager and app server, and registers or unregisters replicas by name.
 */
package com.bratedex.manager;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface. Extends javax.ejb.EJBObject
 */
public interface RepManRemote extends EJBObject {

    public boolean isPrimary() throws RemoteException;

    public String getPrimaryReplicationManager() throws RemoteException;

    public void register(String replica) throws RemoteException;

    public void unregister(String replica) throws RemoteException;

    public String getPrimaryAppServer() throws RemoteException;
}
