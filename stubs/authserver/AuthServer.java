/*
 * Stand-in for the authorization server, which cannot be had: it answers
 * the XML-RPC calls of com.minerex.authorization.Authorizer for tests and
 * tries. It keeps its data in memory, the persistent assignments also in
 * a file, reads the directory from a plain data file, and evaluates
 * programs with Apache Commons JEXL in place of the server's own language.
 */
package authserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.MapContext;
import org.apache.xmlrpc.WebServer;

/**
 * The stand-in server; serves the "auth" calls itself.
 */
public class AuthServer {
  private final Store trans = new Store (null);
  private final Store persist;
  private final Store directory = new Store (null);

  private AuthServer (File store, File data) throws Exception {
    persist = new Store (store);
    for (String line : Files.readAllLines (data.toPath ())) {
      int eq = line.indexOf ('=');
      if (line.startsWith ("#") || eq < 0)
        continue;
      int dot = line.lastIndexOf ('.', eq);
      for (String val : line.substring (eq + 1).split (","))
        directory.put (line.substring (0, dot).trim (),
          line.substring (dot + 1, eq).trim (), val.trim (), null, false);
    }
  }

  /**
   * Starts the stand-in, listening on this machine only.
   * @param port The port to listen on.
   * @param store The file that keeps the persistent assignments.
   * @param data The directory's data file.
   * @return The running server; shutdown () stops it and drops its
   * connections, as the end of its process would.
   */
  public static WebServer start (int port, File store, File data)
    throws Exception {
    AuthServer auth = new AuthServer (store, data);
    final Vector<Socket> open = new Vector<Socket> ();
    WebServer web = new WebServer (port, InetAddress.getLoopbackAddress ()) {
      protected boolean allowConnection (Socket s) {
        open.removeIf (Socket::isClosed);
        open.add (s);
        return super.allowConnection (s);
      }
      public synchronized void shutdown () {
        super.shutdown ();
        for (Socket s : open)
          try {
            s.close ();
          } catch (IOException e) {
          }
      }
    };
    web.addHandler ("auth", auth);
    web.addHandler ("transient", auth.trans);
    web.addHandler ("persistent", auth.persist);
    web.addHandler ("directory", auth.directory);
    web.start ();
    return web;
  }

  /**
   * The port that authorization.properties gives the client.
   * @return The port.
   */
  public static int port () throws IOException {
    Properties props = new Properties ();
    props.load (ClassLoader.getSystemResourceAsStream
      ("authorization.properties"));
    return Integer.parseInt (props.getProperty ("authport"));
  }

  /**
   * Serves until stopped.
   * @param args The file for persistent assignments, the data file.
   */
  public static void main (String[] args) throws Exception {
    start (port (), new File (args[0]), new File (args[1]));
    System.out.println ("authorization stand-in listening on port " + port ());
  }

  /** Adds a transient value. */
  public Boolean putTransient (String user, String attr, String val,
    Date expire) throws IOException {
    return trans.put (user, attr, val, expire, false);
  }

  /** Adds a transient value held once, renewing its expiry. */
  public Boolean putTransientUnique (String user, String attr, String val,
    Date expire) throws IOException {
    return trans.put (user, attr, val, expire, true);
  }

  /** Removes every transient value of the attribute. */
  public Boolean removeTransientAll (String user, String attr)
    throws IOException {
    return trans.remove (user, attr, null);
  }

  /** Removes a transient value. */
  public Boolean removeTransient (String user, String attr, String val)
    throws IOException {
    return trans.remove (user, attr, val);
  }

  /** Adds a persistent value. */
  public Boolean putPersistent (String user, String attr, String val)
    throws IOException {
    return persist.put (user, attr, val, null, false);
  }

  /** Adds a persistent value held once. */
  public Boolean putPersistentUnique (String user, String attr, String val)
    throws IOException {
    return persist.put (user, attr, val, null, true);
  }

  /** Removes every persistent value of the attribute. */
  public Boolean removePersistentAll (String user, String attr)
    throws IOException {
    return persist.remove (user, attr, null);
  }

  /** Removes a persistent value. */
  public Boolean removePersistent (String user, String attr, String val)
    throws IOException {
    return persist.remove (user, attr, val);
  }

  /** Whether u is a member of group g. */
  public Boolean isGroupMember (String u, String g) {
    return Boolean.valueOf (getMembers (g).contains (u));
  }

  /** The groups that u is a member of. */
  public Vector getGroups (String u) {
    return directory.getKeys ("member", u);
  }

  /** The members of group g. */
  public Vector getMembers (String g) {
    return directory.getValues (g, "member");
  }

  /** Whether s stands above u. */
  public Boolean isSuperior (String u, String s) {
    return Boolean.valueOf (getSuperiors (u).contains (s));
  }

  /** The chain above u, nearest first. */
  public Vector getSuperiors (String u) {
    return chain (u, true);
  }

  /** The functions that have s above them. */
  public Vector getSubordinates (String s) {
    return chain (s, false);
  }

  /** Walks the superior links from start, up or down, nearest first. */
  private Vector chain (String start, boolean up) {
    Vector found = new Vector ();
    for (int i = -1; i < found.size (); i++) {
      String at = i < 0 ? start : (String) found.get (i);
      for (Object next : up ? directory.getValues (at, "superior")
          : directory.getKeys ("superior", at))
        if (!next.equals (start) && !found.contains (next))
          found.add (next);
    }
    return found;
  }

  /** Whether the list names uid or a group of it. */
  public Boolean aclCheck (String uid, Vector acl) {
    Vector names = getGroups (uid);
    names.add (uid);
    names.retainAll (acl);
    return Boolean.valueOf (!names.isEmpty ());
  }

  /** Evaluates a program in a serialized Map environment. */
  public byte[] eval (String prog, byte[] env) throws Exception {
    Map vars = (Map) new ObjectInputStream
      (new ByteArrayInputStream (env)).readObject ();
    Object ret = new JexlBuilder ().create ().createScript (prog)
      .execute (new MapContext (vars));
    ByteArrayOutputStream os = new ByteArrayOutputStream ();
    ObjectOutputStream oos = new ObjectOutputStream (os);
    oos.writeObject (ret);
    oos.close ();
    return os.toByteArray ();
  }

  /**
   * Attribute value assignments of subjects, kept in a file if one is given.
   */
  public static class Store {
    /** Each row: subject, attribute, value, expiry (null: never). */
    private ArrayList<Object[]> rows = new ArrayList<Object[]> ();
    private final File file;

    Store (File file) throws Exception {
      this.file = file;
      if (file != null && file.exists ()) {
        ObjectInputStream in = new ObjectInputStream
          (new FileInputStream (file));
        rows = (ArrayList<Object[]>) in.readObject ();
        in.close ();
      }
    }

    synchronized Boolean put (String user, String attr, String val,
      Date expire, boolean unique) throws IOException {
      if (unique)
        rows.removeIf (row -> has (row, user, attr, val));
      rows.add (new Object[] {user, attr, val, expire});
      return save ();
    }

    /** Removes the value, or every value of the attribute where val is null. */
    synchronized Boolean remove (String user, String attr, String val)
      throws IOException {
      rows.removeIf (row -> has (row, user, attr, val));
      return save ();
    }

    private Boolean save () throws IOException {
      if (file != null) {
        ObjectOutputStream out = new ObjectOutputStream
          (new FileOutputStream (file));
        out.writeObject (rows);
        out.close ();
      }
      return Boolean.TRUE;
    }

    /** Whether the row matches; a null stands for any. */
    private static boolean has (Object[] row, Object... want) {
      for (int i = 0; i < want.length; i++)
        if (want[i] != null && !want[i].equals (row[i]))
          return false;
      return true;
    }

    /** Column col of the rows that match and have not expired. */
    private synchronized Vector pick (int col, Object... want) {
      Vector found = new Vector ();
      for (Object[] row : rows)
        if (has (row, want)
            && (row[3] == null || ((Date) row[3]).after (new Date ()))
            && (col == 2 || !found.contains (row[col])))
          found.add (row[col]);
      return found;
    }

    /** The values of the subject's attribute, not expired. */
    public Vector getValues (String user, String attr) {
      return pick (2, user, attr, null);
    }

    /** The subjects holding the value, not expired. */
    public Vector getKeys (String attr, String val) {
      return pick (0, null, attr, val);
    }

    /** Each asked attribute that the subject has, with its values. */
    public Hashtable getAttributes (String user, Vector attrs) {
      Hashtable found = new Hashtable ();
      for (Object attr : attrs) {
        Vector vals = getValues (user, (String) attr);
        if (!vals.isEmpty ())
          found.put (attr, vals);
      }
      return found;
    }
  }
}
