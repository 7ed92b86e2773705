/*
 * Declares the same five remote methods as RepManRemote under a separate EJBObject type, each able
 * to throw RemoteException when the remote call fails.
 */
package com.bratedex.manager;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RepManSessionRemote extends EJBObject {

    public boolean isPrimary() throws RemoteException;

    public String getPrimaryReplicationManager() throws RemoteException;

    public void register(String replica) throws RemoteException;

    public void unregister(String replica) throws RemoteException;

    public String getPrimaryAppServer() throws RemoteException;

}
