/*
 * Integration tests that start the in-process app server, look up the Accounts and replication
 * manager homes through JNDI, and drive the remote beans end to end. Each test makes its own
 * account through newAccount, so tests do not depend on each other's accounts. The account tests
 * also read the database directly to check password hashing and connection counts, and they watch
 * DBTimeOutput.txt, which edits append to.
 */
package com.bratedex.accounts;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.BeforeClass;
import org.junit.Test;

import com.bratedex.manager.RepManSessionHomeRemote;
import com.bratedex.manager.RepManSessionRemote;

import host.AppServer;

public class AccountsTest {

    private static AccountsRemote accounts;
    private static RepManSessionRemote manager;
    /**
     * Millisecond time mod 10^9 fits an int and differs between runs, so login names and SSNs from
     * earlier runs against the same database are not reused.
     */
    private static int ssn = (int) (System.currentTimeMillis() % 1000000000);

    @BeforeClass
    public static void startAppServer() throws Exception {
        AppServer.start();
        Context jndiContext = new InitialContext();
        // All tests share this one bean, created with id 1.
        accounts = ((AccountsHomeRemote) PortableRemoteObject.narrow(
            jndiContext.lookup("AccountsHomeRemote"), AccountsHomeRemote.class)).create(1);
        manager = ((RepManSessionHomeRemote) PortableRemoteObject.narrow(
            jndiContext.lookup("RepManSessionHomeRemote"), RepManSessionHomeRemote.class)).create();
    }

    private static String newAccount() throws Exception {
        // Pre-increment: each call uses the next SSN, and the login name carries the same number,
        // e.g. user123 with SSN 123.
        String name = "user" + ++ssn;
        assertEquals("CreateAccount Successful",
            accounts.createAccount("Ada", "Lovelace", name, "secret", ssn).toString());
        return name;
    }

    @Test
    public void appServerRegistersWithTheManager() throws Exception {
        String me = InetAddress.getLocalHost().getCanonicalHostName().toLowerCase();
        // Expects the app server to have registered this host with the manager by the time the
        // tests run.
        assertEquals(me, manager.getPrimaryAppServer());
        assertEquals(me, manager.getPrimaryReplicationManager());
        assertTrue(manager.isPrimary());
        manager.register(me);
        manager.unregister(me);
        assertNull(manager.getPrimaryAppServer());
        // Registers again so the manager ends as it began for the other tests.
        manager.register(me);
    }

    private static int connections(Connection conn) throws Exception {
        ResultSet rs = conn.createStatement().executeQuery("SHOW STATUS LIKE 'Threads_connected'");
        rs.next();
        // Column 2 of the status row holds the count, and the count includes conn itself.
        return rs.getInt(2);
    }

    @Test
    public void createHashesThePasswordRefusesARepeatedSSNAndClosesItsConnections() throws Exception {
        Connection conn = AccountsBean.openConnection();
        int open = connections(conn);
        String name = newAccount();
        assertEquals("ERROR: User Already Exist In Database",
            accounts.createAccount("Bob", "Byron", "other" + ssn, "secret", ssn).toString());
        // Waits up to 50 × 100 ms = 5 s for the bean's connections to close before comparing with
        // the baseline.
        for (int i = 0; i < 50 && connections(conn) > open; i++)
            Thread.sleep(100);
        assertEquals(open, connections(conn));
        PreparedStatement stmt = conn.prepareStatement("SELECT password from accounts where login_name=?");
        stmt.setString(1, name);
        ResultSet rs = stmt.executeQuery();
        rs.next();
        // This only proves that the stored value is not the plain password.
        assertNotEquals("secret", rs.getString(1));
        conn.close();
    }

    @Test
    public void loginRefusesAWrongPassword() throws Exception {
        String name = newAccount();
        assertEquals("Ada Lovelace", accounts.loginAccount(name, "secret").toString());
        assertEquals("ERROR: Login/Password Pair Does Not Exist", accounts.loginAccount(name, "wrong").toString());
    }

    @Test
    public void viewNeedsALogin() throws Exception {
        String name = newAccount();
        assertEquals("ERROR: User not logged in!", accounts.viewAccount(name).toString());
        accounts.loginAccount(name, "secret");
        assertEquals("Ada Lovelace", accounts.viewAccount(name).toString());
    }

    @Test
    public void editNeedsALoginAndRecordsItsTime() throws Exception {
        String name = newAccount();
        assertEquals("ERROR: User not logged in!", accounts.editAccount("Ann", "Smith", "new", name).toString());
        accounts.loginAccount(name, "secret");
        Path times = Paths.get("DBTimeOutput.txt");
        long before = Files.exists(times) ? Files.readAllLines(times).size() : 0;
        assertEquals("EditAccount Successful", accounts.editAccount("Ann", "Smith", "new", name).toString());
        // Each successful edit appends exactly one line to the time file.
        assertEquals(before + 1, Files.readAllLines(times).size());
        assertEquals("Ann Smith", accounts.loginAccount(name, "new").toString());
        Path kept = Paths.get("target/DBTimeOutput.txt");
        Files.move(times, kept, StandardCopyOption.REPLACE_EXISTING);
        // A directory in place of the file makes writing the time fail. The edit must still return
        // normally, and finally puts the real file back.
        Files.createDirectory(times);
        try {
            accounts.editAccount("Bea", "Stone", "third", name);
        } finally {
            Files.delete(times);
            Files.move(kept, times);
        }
        assertEquals("Bea Stone", accounts.loginAccount(name, "third").toString());
    }

    @Test
    public void logoutEndsTheLogin() throws Exception {
        String name = newAccount();
        accounts.loginAccount(name, "secret");
        assertEquals("void", accounts.logoutAccount(name).toString());
        assertEquals("ERROR: User not logged in!", accounts.viewAccount(name).toString());
    }

    @Test
    public void replicaControl() throws Exception {
        assertTrue(accounts.isAlive());
        // A freshly created bean is not primary until setPrimary is called.
        assertFalse(accounts.isPrimary());
        accounts.setPrimary();
        assertTrue(accounts.isPrimary());
    }

    @Test
    public void startReplicaRunsTheServerOverSsh() throws Exception {
        Path args = Paths.get("target/ssh-args");
        Files.deleteIfExists(args);
        accounts.startReplica("replica1");
        // Launch does not wait for ssh, so this polls for up to 5 s for the argument file. The
        // file is expected to hold the host followed by the command.
        for (int i = 0; i < 50 && !(Files.exists(args) && Files.size(args) > 0); i++)
            Thread.sleep(100);
        assertEquals("replica1 ./jboss-4.0.1/bin/run.sh", Files.readAllLines(args).get(0));
    }
}
