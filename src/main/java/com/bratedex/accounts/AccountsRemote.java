/*
 * Remote business view of one Accounts bean: account jobs that answer with a ResultObject, and
 * replica control calls used to check liveness, mark a primary and start another server.
 */
package com.bratedex.accounts;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

import util.ResultObject;

public interface AccountsRemote extends EJBObject {

    public ResultObject createAccount(String first_name, String last_name, String login_name,
                                      String password, int id) throws RemoteException;

    public ResultObject viewAccount(String login_name) throws RemoteException;

    public ResultObject logoutAccount(String login_name) throws RemoteException;

    public ResultObject loginAccount(String login_name, String password) throws RemoteException;

    /**
     * Unlike createAccount, the login name comes last here, after the new password.
     */
    public ResultObject editAccount(String first_name, String last_name, String password,
                                    String login_name) throws RemoteException;

    public boolean isAlive() throws RemoteException;

    public void setPrimary() throws RemoteException;

    public void startReplica(String server) throws RemoteException;

    public boolean isPrimary() throws RemoteException;
}
