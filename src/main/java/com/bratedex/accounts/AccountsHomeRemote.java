/*
 * Remote home of the Accounts bean; create(id) gives a client its AccountsRemote.
 */
package com.bratedex.accounts;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AccountsHomeRemote extends EJBHome {

    public AccountsRemote create(Integer id) throws CreateException, RemoteException;
}
