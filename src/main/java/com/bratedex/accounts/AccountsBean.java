/*
 * Implements account operations (create, view, log in, log out, edit) as an EJB 2 entity bean
 * whose business methods each go straight to a MySQL database over their own JDBC connection,
 * rather than through container-managed fields. Before any operation, the JVM registers its
 * canonical host name once with a replication manager found through JBoss JNDI. Login state lives
 * in a separate login_state table: loginAccount writes it, logoutAccount deletes it, and
 * viewAccount and editAccount check it through isLoggedIn. Passwords are never stored raw;
 * hashPassword derives a salted PBKDF2 value that create, login and edit must compute identically.
 */
package com.bratedex.accounts;

import com.bratedex.manager.RepManSessionHomeRemote;
import com.bratedex.manager.RepManSessionRemote;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.ejb.CreateException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import util.ResultObject;

public abstract class AccountsBean implements EntityBean {

  /**
   * When true, every SQL statement and some query results are printed to standard output.
   */
  private boolean debug = true;
  /**
   * Per-instance flag; setPrimary only ever sets it to true and nothing here resets it.
   */
  private boolean primary = false;
  
  /**
   * Static, so one successful registration covers every bean instance in this JVM; each business
   * method retries register until this becomes true.
   */
  private static boolean isRegistered = false;
  /**
   * Comma-separated list of JNDI provider URLs, taken from the replication.managers system
   * property if set.
   */
  private static String[] replicationManagerList = System.getProperty("replication.managers",
	  "203.0.113.10:1099,node1.example:1099,node2.example:1099,"
	  + "node3.example:1099,node4.example:1099,node5.example:1099").split(",");
  /**
   * Provider URL of the first manager that answered; once set, later registrations look up only
   * this address instead of scanning the list.
   */
  private static String replicationManager = null;
	
  /**
   * Registration is attempted on construction and again at the start of each business method, so a
   * failed first attempt is retried later.
   */
  public AccountsBean() {
	  if (!isRegistered)
		  register();
  }

  private void register() {
	  try {
		  Object ref = null;
		  if (replicationManager == null) {
			  // The loop does not stop at the first hit: it tries every address so that a second
			  // answering manager is reported, and ref ends up holding the last home found.
			  for (int i=0; i < replicationManagerList.length; i++) {
				  try {
					  Properties props = new Properties();
					  props.put(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory"); 
					  props.put(Context.PROVIDER_URL, replicationManagerList[i]); 
					  props.put(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");
					  Context jndiContext = new InitialContext(props);
			  
					  ref = jndiContext.lookup("RepManSessionHomeRemote"); 
					  if (replicationManager == null) 
						  replicationManager = replicationManagerList[i];
					  else
						  System.out.println("ERROR: MULTIPLE REPLICATION MANAGERS WORKING");
					  System.out.println("INFO: REPLICATION MANAGER FOUND ON: " + replicationManager);
				  } catch (NamingException ne){}
			  }
		  } else {
			  Properties props = new Properties();
			  props.put(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory"); 
			  props.put(Context.PROVIDER_URL, replicationManager); 
			  props.put(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");
		    
			  Context jndiContext = new InitialContext(props);
		  
			  ref = jndiContext.lookup("RepManSessionHomeRemote");      
		  }

		  // ref stays null only if no address yielded the home; that ServerException is a
		  // RemoteException, so it is caught and printed below rather than thrown to the caller.
		  if(ref == null) {
			  throw new ServerException("ERROR: NO REPLICATION MANAGER EXIST");
		  } else {
			  RepManSessionHomeRemote home = (RepManSessionHomeRemote)
				  PortableRemoteObject.narrow(ref, RepManSessionHomeRemote.class);
			  RepManSessionRemote rmsr = home.create();
		  
			  // The lower-cased canonical host name is the identity this server registers under.
			  String myIP = InetAddress.getLocalHost().getCanonicalHostName().toLowerCase();
			  rmsr.register(myIP);
			  // Set only after the remote register call returns, so any exception above leaves the
			  // flag false for the next retry.
			  isRegistered = true;
		  }
	  } catch(RemoteException re) {
		  System.out.println(re);
	  } catch(NamingException ne) {
		  System.out.println(ne);
	  } catch(CreateException ce) {
		  System.out.println(ce);
	  } catch(UnknownHostException uhe) {
		  System.out.println(uhe);
	  }
	  System.out.println("INFO: APPSERVER REGISTERED WITH REPLICATION MANAGER");
  }  

  /**
   * Each call returns a new connection that the caller must release with closeConnection; a
   * missing driver or a connect failure becomes a ServerException.
   */
  public static Connection openConnection() throws RemoteException {
	  String jdbc_driver = "com.mysql.jdbc.Driver";
	  // The JDBC URL comes from the cosmos.database system property when present.
	  String database = System.getProperty("cosmos.database", "jdbc:mysql://203.0.113.10/cosmos"
		  + "?user=root&password=DB_PASSWORD_PLACEHOLDER");
	  try {
		  Class.forName(jdbc_driver);
	  } catch (ClassNotFoundException cnfe) {
		  throw new ServerException("ERROR: " + jdbc_driver + " NOT FOUND", cnfe);
	  }

	  try {
		  return DriverManager.getConnection(database);
	  } catch (SQLException sqle) {
		  throw new ServerException("ERROR: DATABASE CONNECTION ERROR", sqle);
	  }
  }
  
  /**
   * Accepts null so finally blocks can call it even when opening the connection failed, and close
   * errors are only printed.
   */
  public static void closeConnection(Connection con) {
	  try {
		  if (con != null)
			  con.close();
	  } catch (SQLException e) {
		  System.out.println(e);
	  }
  }

  //PBKDF2 hash of the password, salted with the login name, as it is kept in the database
  private static String hashPassword(String login_name, String password) throws RemoteException {
	  try {
		  PBEKeySpec spec = new PBEKeySpec(password.toCharArray(),
			  ("cosmos:" + login_name).getBytes(StandardCharsets.UTF_8), 10000, 256);
		  return Base64.getEncoder().encodeToString(
			  SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
	  } catch (GeneralSecurityException gse) {
		  throw new ServerException("ERROR: PASSWORD HASH ERROR", gse);
	  }
  }
  
  public ResultObject createAccount(String first_name,
									String last_name,
									String login_name,
									String password,
									int id)
	  throws RemoteException {
	  if (!isRegistered)
		  register();
	  Connection conn = openConnection();
	  try {
		  //Check for duplicates
		  String query = "SELECT * from accounts where SSN=?";
		  if (debug) System.out.println("SQL: " + query);
		  PreparedStatement stmt = conn.prepareStatement(query);
		  stmt.setString(1, String.valueOf(id));
		  ResultSet rs = stmt.executeQuery();
		  // Returning here still passes through the finally block, which closes the connection.
		  if(rs.next()) {
			  //This is a duplicate entry!
			  return new ResultObject(1, "User Already Exist In Database");
		  }

		  // Values are positional, so their order must match the table's column order: a NULL
		  // first column, then login name, hash, first name, last name, id, and a literal True
		  // last.
		  String insert = "INSERT INTO accounts VALUES (";
		  insert += "NULL, ";
		  insert += "?, ";
		  insert += "?, ";
		  insert += "?, ";
		  insert += "?, ";
		  insert += "?, ";
		  insert += "True)";
		  if (debug) System.out.println("SQL: " + insert);
		  PreparedStatement insertStmt = conn.prepareStatement(insert);
		  insertStmt.setString(1, login_name);
		  insertStmt.setString(2, hashPassword(login_name, password));
		  insertStmt.setString(3, first_name);
		  insertStmt.setString(4, last_name);
		  insertStmt.setString(5, String.valueOf(id));
		  insertStmt.executeUpdate();
	  }catch(SQLException sqle) {
		  throw new ServerException("ERROR: CreateAccount Exception",sqle);
	  } finally {
		  closeConnection(conn);
	  }
	  return new ResultObject("CreateAccount Successful");
  }

  public ResultObject viewAccount(String login_name) 
	  throws RemoteException {
	  if (!isRegistered)
		  register();
	  if (!isLoggedIn(login_name))
		  return new ResultObject(1,"User not logged in!");
	  String first = "";
	  String last = "";
	  Connection conn = openConnection();
	  try {
		  String query = "SELECT * from accounts where login_name=?";
		  if (debug) System.out.println("SQL: " + query);
		  PreparedStatement stmt = conn.prepareStatement(query);
		  stmt.setString(1, login_name);
		  ResultSet rs = stmt.executeQuery();
		  // If several rows share the login name the last one wins; with no row the result is a
		  // single space, since both names stay empty.
		  while(rs.next()) {
			  first = rs.getString("first_name");
			  last = rs.getString("last_name");
			  if (debug)
				  System.out.println("SQL RESULT: User: "+first+" "+last);
		  }
		  rs.close();	
		  stmt.close();
		  conn.close();
	  }catch(SQLException sqle) {
		  throw new ServerException("ERROR: ViewAccount Exception",sqle);
	  } finally {
		  closeConnection(conn);
	  }
	  return new ResultObject(first + " " + last);
  }

  public ResultObject logoutAccount(String login_name)
	  throws RemoteException {
	  if (!isRegistered)
		  register();
	  Connection conn = openConnection();
	  try {
		  //Clear the user's login state
		  String clear_login = "DELETE from login_state where login_name=?;";
		  if (debug) System.out.println("SQL: " + clear_login);
		  PreparedStatement stmt = conn.prepareStatement(clear_login);
		  stmt.setString(1, login_name);
		  stmt.executeUpdate();
    
		  closeConnection(conn);
		  return new ResultObject("void");
	  }catch(SQLException sqle) {
		  throw new ServerException("ERROR: LoginAccount Exception",sqle);
	  } finally {
		  closeConnection(conn);
	  }
  }

  public ResultObject loginAccount(String login_name,
								   String password)
	  throws RemoteException {
	  if (!isRegistered)
		  register();
	  String user = "";
	  String first = "";
	  String last = "";
	  Connection conn = openConnection();
	  try {

		  //Look up the login/password pair
		  String query = "SELECT * from accounts where login_name=? and password=?";
		  if (debug) System.out.println("SQL: " + query);
		  PreparedStatement stmt = conn.prepareStatement(query);
		  stmt.setString(1, login_name);
		  // Matching is done in SQL on the recomputed hash, so a wrong password and an unknown
		  // login both yield no row.
		  stmt.setString(2, hashPassword(login_name, password));
		  ResultSet rs = stmt.executeQuery();
		  if (rs.next()) {
			  first = rs.getString("first_name");
			  last = rs.getString("last_name");
			  if (debug)
				  System.out.println("SQL RESULT: User: "+first+" "+last+" logged in.");
			  // A second matching row is treated as an error, and no login state is recorded.
			  if (rs.next()) {
				  return new ResultObject(1, "Duplicate Accounts In Database");
			  }
		  } else {
			  closeConnection(conn);
			  return new ResultObject(1, "Login/Password Pair Does Not Exist");
		  }
    
		  //Clear any previous login state before recording the new login
		  String clear_login = "DELETE from login_state where login_name=?;";
		  if (debug) System.out.println("SQL: " + clear_login);
		  PreparedStatement clearStmt = conn.prepareStatement(clear_login);
		  clearStmt.setString(1, login_name);
		  clearStmt.executeUpdate();

		  String add_login = "INSERT into login_state VALUES(?);";
		  if (debug) System.out.println("SQL: " + add_login);
		  PreparedStatement addStmt = conn.prepareStatement(add_login);
		  addStmt.setString(1, login_name);
		  addStmt.executeUpdate();
		  closeConnection(conn);
	  }catch(SQLException sqle){
		  throw new ServerException("ERROR: LoginAccount Exception",sqle);
	  } finally {
		  closeConnection(conn);
	  }
	  return new ResultObject(first + " " + last);
  }

  public ResultObject editAccount(String first_name,
								  String last_name,
								  String password,
								  String login_name)
	  throws RemoteException {
	  if (!isRegistered)
		  register();
//append the update's elapsed time to DBTimeOutput.txt
long start = System.currentTimeMillis();
Connection conn = null;
try {
	  // isLoggedIn opens and closes its own connection, so this check uses a second connection
	  // before the update's.
	  if (!isLoggedIn(login_name))
		  return new ResultObject(1,"User not logged in!");

	  conn = openConnection();

	  String update = "UPDATE accounts SET first_name=?, last_name=?,password=? WHERE login_name=?";
	  if (debug) System.out.println("SQL: " + update);
	  PreparedStatement stmt = conn.prepareStatement(update);
	  stmt.setString(1, first_name);
	  stmt.setString(2, last_name);
	  // The new password is rehashed with the same login-name salt so that loginAccount can match
	  // it afterwards.
	  stmt.setString(3, hashPassword(login_name, password));
	  stmt.setString(4, login_name);
	  stmt.executeUpdate();

	  stmt.close();
	  conn.close();

	long stop = System.currentTimeMillis();
BufferedWriter out = 
new BufferedWriter(new FileWriter(new File("DBTimeOutput.txt"),true));
	out.write(stop-start + "\n");
		  
	out.close();
    } catch(SQLException sqle) {
	  throw new ServerException("ERROR: EditAccount Exception",sqle);
    } catch(IOException ioe) {
	  // A failure to write the timing is only printed; the method still reports success since the
	  // update already ran.
	  ioe.printStackTrace();
    } finally {
	  closeConnection(conn);
    }
	  
	  return new ResultObject("EditAccount Successful");
  }
    
  private boolean isLoggedIn(String login_name) throws RemoteException {
	  Connection conn = openConnection();
	  try {
    
		  //Check for user already logged in
		  String query = "SELECT * from login_state where login_name=?";
		  if (debug) System.out.println("SQL: " + query);
		  PreparedStatement stmt = conn.prepareStatement(query);
		  stmt.setString(1, login_name);
		  ResultSet rs = stmt.executeQuery();
		  // Any row at all counts as logged in; the row's contents are not read.
		  if(!rs.next()) {
			  //User isn't logged into system
			  stmt.close();
			  conn.close();
			  return false;
		  }
		  stmt.close();
		  conn.close();
	  }catch(SQLException sqle) {
		  throw new ServerException("ERROR: IsLoggedIn Exception",sqle);
	  } finally {
		  closeConnection(conn);
	  }
	  return true;
  }

  public boolean isAlive() throws RemoteException {
	  return true;
  }

  public void setPrimary() throws RemoteException {
	  primary = true;
  }
    
  public void startReplica(String server) throws RemoteException {
	  ProcessLauncher.launch(server,"./jboss-4.0.1/bin/run.sh");	
  }

  public boolean isPrimary() throws RemoteException {
	  return primary;
  }
  
   /**
    * For a container-managed entity bean ejbCreate returns null and the container derives the key
    * from the id set through the abstract accessor.
    */
   public Integer ejbCreate(Integer id)
	  throws CreateException {
	  setId(id);
	  return null;
   }

   public void ejbPostCreate(Integer id) {
   
   }
   
   /**
    * Abstract accessors for the container-managed id field; the container supplies their
    * implementation.
    */
   public abstract void setId(Integer id);
   public abstract Integer getId();
   
   public void setEntityContext(EntityContext ctx) {}
   public void unsetEntityContext() {}
   public void ejbActivate() {}
   public void ejbPassivate() {}
   public void ejbLoad() {}
   public void ejbStore() {}
   public void ejbRemove() {}

}
