/*
 * Remote home of the replication manager session bean; create() takes no arguments.
 */
package com.bratedex.manager;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RepManSessionHomeRemote extends EJBHome {

    public RepManSessionRemote create() throws CreateException, RemoteException;
}
