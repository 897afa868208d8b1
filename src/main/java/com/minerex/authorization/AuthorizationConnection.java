package com.minerex.authorization;

import java.io.InputStream;
import java.util.Properties;

import org.apache.xmlrpc.XmlRpc;
import org.apache.xmlrpc.XmlRpcClient;

/**
 * Handles behind the scenes details of dealing with the authorization server.
 * Used by Authorizer.
 * 
 * This class is a singleton.  The getServer class methods will always return
 * the same instance.  Except that getServer(String, int) creates a new one
 * if the parameters are different from those passed on the last call.
 *
 */
public final class AuthorizationConnection {
  private AuthorizationConnection() {}
  /**
   * The server to use.
   */
    private static String servName = "";
  /**
   * The port to use.
   */
    private static int portNum = 0;
  /**
   * The instance to use.
   */
    private static XmlRpcClient server = null;
    private static XmlRpcClient oldServer = null;

  /**
   * Gets an instance to work with.
   * @return The instance to use.
   */
    public static XmlRpcClient getServer () {
      synchronized (classLock) {
        if (server == null) {
          try {
            Properties props = new Properties ();
            String pfile = "authorization.properties";
            InputStream in =
              ClassLoader.getSystemResourceAsStream (pfile);
            props.load (in); in.close ();
            String serverName =
              props.getProperty ("authserver");
            String intStr =
              props.getProperty ("authport");
            int prt = Integer.parseInt (intStr);
              server = new XmlRpcClient(serverName, prt);
          } catch (Exception e) {
            System.err.println
              ("AuthorizationConnection: " + e);
          }
          XmlRpc.setKeepAlive (true);
        }
      } // sync
      return server;
    }
  /**
   * Gets an instance to work with.
   * @return The instance to use.
   */
    public static XmlRpcClient getServer (String serv, int prt) {
      XmlRpcClient ret;
      synchronized (classLock) {
        if (serv.equals (servName) && (prt == portNum)) {
          ret = oldServer;
        } else {
          try {
            oldServer = new XmlRpcClient(serv, prt);
            servName = serv;
            portNum = prt;
            ret = oldServer;
            XmlRpc.setKeepAlive (true);
          } catch (Exception e) {
            System.err.println
              ("AuthorizationConnection: " + e);
            ret = null;
          }
        }
      } // sync
      return ret;
    }

  // The class object itself serves as the lock.
  private static final Object classLock = AuthorizationConnection.class;

}
