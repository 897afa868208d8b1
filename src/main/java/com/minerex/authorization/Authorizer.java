package com.minerex.authorization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;

/**
 * Class to handle general authorization server access.
 *
 */

public final class Authorizer {

  /**
   * The connection to use.
   */
  private XmlRpcClient server;

  private Authorizer () {
  }

  /**
   * Gets an instance to work with.
   * @return The instance to use.
   */
  public static final Authorizer getInstance () {
    Authorizer auth = new Authorizer ();
    auth.server = AuthorizationConnection.getServer ();
    return auth;
  }

  /**
   * Gets an instance to work with.
   * @return The instance to use.
   */
  public static final Authorizer getInstance (String serv, int prt) {
    Authorizer auth = new Authorizer ();
    auth.server = AuthorizationConnection.getServer (serv, prt);
    return auth;
  }

  /**
   * Places an attribute value assignment on a subject.
   * @param user The entity to assign the attribute value to.
   * @param attr The attribute.
   * @param val The value to assign to the attribute.
   * @param expire When the assignment expires.
   * @return TRUE if the value has successfully been assigned.
   */
  public final Boolean putTransient (String user, String attr,
    String val, Date expire) {
    Vector params = new Vector ();
    params.add (user);
    params.add (attr);
    params.add (val);
    params.add (expire);
    try {
      return (Boolean)
      server.execute ("auth.putTransient", params);
    } catch (Exception e) {
      System.err.println
        ("putTransient: " + e);
    }
    return Boolean.FALSE;
  }

  /**
   * Places an attribute value assignment on a subject,
   * one that will last for one day.  
   * @param user The entity to assign the attribute value to.
   * @param attr The attribute.
   * @param val The value to assign to the attribute.
   * @return TRUE if the value has successfully been assigned.
   */
  public final Boolean putTransient (String user, String attr,
    String val) {
    Date expire = new Date (new Date ().getTime () + 86400000);
    return putTransient (user, attr, val, expire);
  }

  /**
   * Places an attribute value assignment on a subject.
   * Makes sure that there is only one occurance
   * of the new value.
   * @param user The entity to assign the attribute value to.
   * @param attr The attribute.
   * @param val The value to assign to the attribute.
   * @param expire When the assignment expires.
   * @return TRUE if the value has successfully been assigned.
   */
  public final Boolean putTransientUnique (String user, String attr,
    String val, Date expire) {
    Vector params = new Vector ();
    params.add (user);
    params.add (attr);
    params.add (val);
    params.add (expire);
    try {
      return (Boolean)
      server.execute ("auth.putTransientUnique", params);
    } catch (Exception e) {
      System.err.println
        ("putTransientUnique: " + e);
    }
    return Boolean.FALSE;
  }

  /**
   * Places an attribute value assignment on a subject.
   * Makes sure that there is only one occurance
   * of the new value.  And makes this is a day long assignment.
   * @param user The entity to assign the attribute value to.
   * @param attr The attribute.
   * @param val The value to assign to the attribute.
   * @return TRUE if the value has successfully been assigned.
   */
  public Boolean putTransientUnique (String user, String attr,
    String val) {
    Date expire = new Date (new Date ().getTime () + 86400000);
    return putTransientUnique (user, attr, val, expire);
  }

  /**
   * Deletes an attribute assignment on a subject.
   * Removes all values of the assignment from the subject.
   * @param user The subject to remove it from.
   * @param attr The attribute to remove.
   * @return TRUE The removal was successfull.
   */
  public final Boolean removeTransient (String user, String attr) {
    Vector params = new Vector ();
    params.add (user);
    params.add (attr);
    try {
      return (Boolean)
      server.execute ("auth.removeTransientAll", params);
    } catch (Exception e) {
      System.err.println
        ("removeTransientAll: " + e);
    }
    return Boolean.FALSE;
  }

  /**
   * Deletes an attribute value on a subject.
   * Removes the value from a current assignment, does nothing if
   * the value is not on the subject.
   * @param user The subject to remove it from.
   * @param attr The attribute to remove.
   * @param val The value to remove.
   * @return TRUE The removal was successfull.
   */
  public final Boolean removeTransient (String user, String attr,
    String val) {
    Vector params = new Vector ();
    params.add (user);
    params.add (attr);
    params.add (val);
    try {
      return (Boolean)
      server.execute ("auth.removeTransient", params);
    } catch (Exception e) {
      System.err.println
        ("removeTransient: " + e);
    }
    return Boolean.FALSE;
  }

  /**
   * Places an attribute value assignment on a subject.
   * @param user The entity to assign the attribute value to.
   * @param attr The attribute.
   * @param val The value to assign to the attribute.
   * @return TRUE if the value has successfully been assigned.
   */
  public final Boolean putPersistent (String user, String attr,
    String val) {
    Vector params = new Vector ();
    params.add (user);
    params.add (attr);
    params.add (val);
    try {
      return (Boolean)
      server.execute ("auth.putPersistent", params);
    } catch (Exception e) {
      System.err.println
        ("putPersistent: " + e);
    }
    return Boolean.FALSE;
  }

  /**
   * Places an attribute value assignment on a subject.
   * Allows only one occurance of the assigned value.
   * @param user The entity to assign the attribute value to.
   * @param attr The attribute.
   * @param val The value to assign to the attribute.
   * @return TRUE if the value has successfully been assigned.
   */
  public final Boolean putPersistentUnique (String user, String attr,
    String val) {
    Vector params = new Vector ();
    params.add (user);
    params.add (attr);
    params.add (val);
    try {
      return (Boolean)
      server.execute ("auth.putPersistentUnique", params);
    } catch (Exception e) {
      System.err.println
        ("putPersistentUnique: " + e);
    }
    return Boolean.FALSE;
  }

  /**
   * Deletes an attribute assignment on a subject.
   * Removes all values of the assignment from the subject.
   * @param user The subject to remove it from.
   * @param attr The attribute to remove.
   * @return TRUE The removal was successfull.
   */
  public final Boolean removePersistent (String user, String attr) {
    Vector params = new Vector ();
    params.add (user);
    params.add (attr);
    try {
      return (Boolean)
      server.execute ("auth.removePersistentAll", params);
    } catch (Exception e) {
      System.err.println
        ("removePersistentAll: " + e);
    }
    return Boolean.FALSE;
  }

  /**
   * Deletes an attribute value on a subject.
   * Removes the value from a current assignment, does nothing if
   * the value is not on the subject.
   * @param user The subject to remove it from.
   * @param attr The attribute to remove.
   * @param val The value to remove.
   * @return TRUE The removal was successful.
   */
  public final Boolean removePersistent (String user, String attr,
    String val) {
    Vector params = new Vector ();
    params.add (user);
    params.add (attr);
    params.add (val);
    try {
      return (Boolean)
      server.execute ("auth.removePersistent", params);
    } catch (Exception e) {
      System.err.println
        ("removePersistent: " + e);
    }
    return Boolean.FALSE;
  }

  /**
   * Evaluate a program using the authorization server.
   * @param prog The program.
   * @param parms The environment to evaluate the program in.
   * @exception EvalException The evaluation failed.
   */
  public final Object eval (String prog, Map parms)
    throws EvalException {
    Vector params = new Vector ();
    try {
      ByteArrayOutputStream os = new ByteArrayOutputStream ();
      ObjectOutputStream oos = new ObjectOutputStream (os);
      oos.writeObject (parms);
      oos.close ();
      params.add (prog);
      params.add (os.toByteArray ());
    } catch (Exception e) {
      throw new EvalException (e.toString ());
    }
    byte[] ba = null;
    Object ret = null;
    try {
      ba = (byte[])
        server.execute ("auth.eval", params);
    } catch (XmlRpcException e) {
      throw new EvalException (e.toString ());
    } catch (Exception e) {
      System.err.println
        ("eval: " + e);
      return Boolean.FALSE;
    }
    try {
      ByteArrayInputStream is = new ByteArrayInputStream (ba);
      // Only plain values come back: java.lang, java.util and java.math.
      ObjectInputStream ois = new ObjectInputStream (is) {
        protected Class resolveClass (ObjectStreamClass desc)
          throws IOException, ClassNotFoundException {
          String name = desc.getName ().replaceFirst ("^\\[+L?", "");
          if (name.length () > 1
            && !name.matches ("java\\.(lang|util|math)\\.[^.]+"))
            throw new InvalidClassException (name, "not allowed");
          return super.resolveClass (desc);
        }
      };
      ret = ois.readObject ();
      ois.close ();
    } catch (Exception e) {
      throw new EvalException (e.toString ());
    }
    return ret;
  }

  /**
   * Checks group memebership.
   * @param u The user to check.
   * @param g The group to look for.
   * @return TRUE The user is a member of the group.
   */
  public final Boolean isGroupMember (String u, String g) {
    Vector params = new Vector ();
    params.add (u);
    params.add (g);
    try {
      return (Boolean)
        server.execute ("auth.isGroupMember", params);
    } catch (Exception e) {
      System.err.println
        ("isGroupMember: " + e);
      return Boolean.FALSE;
    }
  }

  /**
   * Gets a list of groups to which the user belongs.
   * @param u The user to get the groups of.
   * @return The list of groups the user belongs to.
   */
  public final List getGroups (String u) {
    Vector params = new Vector ();
    params.add (u);
    try {
      return (List)
        server.execute ("auth.getGroups", params);
    } catch (Exception e) {
      System.err.println
        ("getGroups: " + e);
      return new Vector ();
    }
  }

  /**
   * Gets a list of the members of a group.
   * @param g The group.
   * @return The list of members of a group.
   */
  public final List getMembers (String g) {
    Vector params = new Vector ();
    params.add (g);
    try {
      return (List)
        server.execute ("auth.getMembers", params);
    } catch (Exception e) {
      System.err.println
        ("getMembers: " + e);
      return new Vector ();
    }
  }

  /**
   * Checks superiority.  Just like group membership,
   * but in the hierarchical sense.
   * @param u The function to test.
   * @param s The superior.
   * @return TRUE if the superiority holds.
   */
  public final Boolean isSuperior (String u, String s) {
    Vector params = new Vector ();
    params.add (u);
    params.add (s);
    try {
      return (Boolean)
        server.execute ("auth.isSuperior", params);
    } catch (Exception e) {
      System.err.println
        ("isSuperior: " + e);
      return Boolean.FALSE;
    }
  }

  /**
   * A list of all superiors of a function.
   * Just like list the groups it is a member of, but in the
   * hierarchical sense.
   * @param u The function.
   * @return The list of superiors of the function.
   */
  public final List getSuperiors (String u) {
    Vector params = new Vector ();
    params.add (u);
    try {
      return (List)
        server.execute ("auth.getSuperiors", params);
    } catch (Exception e) {
      System.err.println
        ("getSuperiors: " + e);
      return new Vector ();
    }
  }

  /**
   * A list of all subordinates of a function.
   * Just like list the members in a group, but in the
   * hierarchical sense.
   * @param u The function.
   * @return The list of subordinates of the function.
   */
  public final List getSubordinates (String u) {
    Vector params = new Vector ();
    params.add (u);
    try {
      return (List)
        server.execute ("auth.getSubordinates", params);
    } catch (Exception e) {
      System.err.println
        ("getSubordinates: " + e);
      return new Vector ();
    }
  }

  /**
   * Check the user id against an access control list.
   * @param uid The user to check.
   * @param acl The access control list.
   * @return TRUE if the user passes the test.
   */
  public final Boolean aclCheck (String uid, List acl) {
if (!(acl instanceof Vector))
acl = new Vector (acl);
    Vector params = new Vector ();
    params.add (uid);
    params.add (acl);
    try {
      return (Boolean)
        server.execute ("auth.aclCheck", params);
    } catch (Exception e) {
      System.err.println
        ("aclCheck: " + e);
      return Boolean.FALSE;
    }
  }

  /**
   * Gets a list of persistent attribute values.
   * @param user The user or group
   * @param attr The attribute.
   * @return The values for the attribute and user or group.
   */
  public final List getPersistentValues (String user, String attr) {
    Vector params = new Vector ();
    params.add (user);
    params.add (attr);
    try {
      return (List)
        server.execute ("persistent.getValues", params);
    } catch (Exception e) {
      System.err.println
        ("getPersistentValues: " + e);
      return new Vector ();
    }
  }

  /**
   * Gets a list of persistent keys.
   * @param attr The attribute.
   * @param val The value.
   * @return The users or groups with this attribute value.
   */
  public final List getPersistentKeys (String attr, String val) {
    Vector params = new Vector ();
    params.add (attr);
    params.add (val);
    try {
      return (List)
        server.execute ("persistent.getKeys", params);
    } catch (Exception e) {
      System.err.println
        ("getPersistentKeys: " + e);
      return new Vector ();
    }
  }

  /**
   * Gets a list of transient attribute values.
   * @param user The user or group
   * @param attr The attribute.
   * @return The values for the attribute and user or group.
   */
  public final List getTransientValues (String user, String attr) {
    Vector params = new Vector ();
    params.add (user);
    params.add (attr);
    try {
      return (List)
        server.execute ("transient.getValues", params);
    } catch (Exception e) {
      System.err.println
        ("getTransientValues: " + e);
      return new Vector ();
    }
  }

  /**
   * Gets a list of transient keys.
   * @param attr The attribute.
   * @param val The value.
   * @return The users or groups with this attribute value.
   */
  public final List getTransientKeys (String attr, String val) {
    Vector params = new Vector ();
    params.add (attr);
    params.add (val);
    try {
      return (List)
        server.execute ("transient.getKeys", params);
    } catch (Exception e) {
      System.err.println
        ("getTransientKeys: " + e);
      return new Vector ();
    }
  }

  /**
   * Gets a list of directory attribute values.
   * @param user The user or group
   * @param attr The attribute.
   * @return The values for the attribute and user or group.
   */
  public final List getDirectoryValues (String user, String attr) {
    Vector params = new Vector ();
    params.add (user);
    params.add (attr);
    try {
      return (List)
        server.execute ("directory.getValues", params);
    } catch (Exception e) {
      System.err.println
        ("getDirectoryValues: " + e);
      return new Vector ();
    }
  }

  /**
   * Gets directory attribute values.
   * @param user The user or group.
   * @param attrs The list of attributes to get.
   * @return The values for the attributes for specified user or group.
   */
  public final Map getDirectoryAttributes (String user, List attrs) {
if (!(attrs instanceof Vector))
attrs = new Vector (attrs);
    Vector params = new Vector ();
    params.add (user);
    params.add (attrs);
    try {
      return (Map)
        server.execute ("directory.getAttributes", params);
    } catch (Exception e) {
      System.err.println
        ("getDirectoryAttributes: " + e);
      return new Hashtable ();
    }
  }

  /**
   * Gets a list of directory keys.
   * @param attr The attribute.
   * @param val The value.
   * @return The users or groups with this attribute value.
   */
  public final List getDirectoryKeys (String attr, String val) {
    Vector params = new Vector ();
    params.add (attr);
    params.add (val);
    try {
      return (List)
        server.execute ("directory.getKeys", params);
    } catch (Exception e) {
      System.err.println
        ("getDirectoryKeys: " + e);
      return new Vector ();
    }
  }

  /**
   * Does nothing.
   */
  public final void close () {}
}
