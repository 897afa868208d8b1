/*
 * Starts an AuthServer on the port from authorization.properties, with a store file in a temporary
 * folder and a directory data file written first, then checks each Authorizer call against that
 * server's replies. All tests share one server and one client through static fields. The
 * persistence test replaces the server on the same port, so later calls depend on the client
 * reaching the new one. Subjects for transient and persistent values (tom, sue, pat) differ from
 * the directory subjects.
 */
package com.minerex.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlrpc.WebServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import authserver.AuthServer;

/**
 * Every call of Authorizer against the stand-in server, found through
 * authorization.properties.
 */
public class AuthorizerTest {
  @ClassRule
  public static TemporaryFolder dir = new TemporaryFolder ();
  /**
   * store is only named, not created, so the first Store finds no file and starts empty.
   */
  private static File store, data;
  private static WebServer server;
  private static Authorizer auth;

  @BeforeClass
  public static void startServer () throws Exception {
    store = new File (dir.getRoot (), "persistent.dat");
    data = dir.newFile ("data.txt");
    // Each line is split at the last dot before '=' into subject and attribute, and its value part
    // is split on commas and trimmed; the x and y lines form a superior loop.
    Files.write (data.toPath (), Arrays.asList ("# test data",
      "ann.mail=ann@test.org, ann@home.org", "ann.phone=123",
      "ben.mail=ben@test.org", "ann.superior=ben", "ben.superior=cid",
      "x.superior=y", "y.superior=x", "dev.member=ann,ben", "ops.member=cid"));
    // The server reads the data file while it is built, so the file must be written before this
    // call.
    server = AuthServer.start (AuthServer.port (), store, data);
    auth = Authorizer.getInstance ();
  }

  @AfterClass
  public static void stopServer () {
    server.shutdown ();
  }

  @Test
  public void transientAttributes () {
    Date past = new Date (System.currentTimeMillis () - 5000);
    Date later = new Date (System.currentTimeMillis () + 60000);
    assertEquals (Boolean.TRUE, auth.putTransient ("tom", "role", "a"));
    assertEquals (Boolean.TRUE, auth.putTransient ("tom", "role", "a", later));
    // Expiry five seconds ago: pick keeps a row only if its expiry is after now, so "gone" is
    // stored but never returned.
    auth.putTransient ("tom", "role", "gone", past);
    // A unique put first removes every tom/role/b row, so these two calls leave a single b.
    auth.putTransientUnique ("tom", "role", "b");
    auth.putTransientUnique ("tom", "role", "b", later);
    auth.putTransient ("sue", "role", "a");
    // Values are not deduplicated: both "a" rows come back in insertion order, then b.
    assertEquals (Arrays.asList ("a", "a", "b"),
      auth.getTransientValues ("tom", "role"));
    // Keys are deduplicated, so tom appears once despite two "a" rows, then sue.
    assertEquals (Arrays.asList ("tom", "sue"),
      auth.getTransientKeys ("role", "a"));
    assertTrue (auth.getTransientKeys ("role", "gone").isEmpty ());
    // Removing a value that is absent still replies TRUE, because save always returns TRUE.
    assertEquals (Boolean.TRUE, auth.removeTransient ("tom", "role", "none"));
    // Removal matches by value, so both "a" rows go.
    assertEquals (Boolean.TRUE, auth.removeTransient ("tom", "role", "a"));
    assertEquals (Arrays.asList ("b"), auth.getTransientValues ("tom", "role"));
    assertEquals (Boolean.TRUE, auth.removeTransient ("tom", "role"));
    assertTrue (auth.getTransientValues ("tom", "role").isEmpty ());
  }

  @Test
  public void persistentAttributesSurviveRestart () throws Exception {
    assertEquals (Boolean.TRUE, auth.putPersistent ("pat", "tag", "x"));
    auth.putPersistent ("pat", "tag", "y");
    auth.putPersistent ("pat", "tag", "y");
    auth.putPersistentUnique ("pat", "tag", "z");
    auth.putPersistentUnique ("pat", "tag", "z");
    auth.putPersistent ("pat", "old", "q");
    assertEquals (Boolean.TRUE, auth.removePersistent ("pat", "tag", "y"));
    assertEquals (Boolean.TRUE, auth.removePersistent ("pat", "old"));
    // Restarting builds a new Store that reloads the rows from the store file written by the last
    // save.
    server.shutdown ();
    server = AuthServer.start (AuthServer.port (), store, data);
    // Both y rows went with the one removal and the second unique z replaced the first, leaving x
    // then z.
    assertEquals (Arrays.asList ("x", "z"),
      auth.getPersistentValues ("pat", "tag"));
    assertEquals (Arrays.asList ("pat"), auth.getPersistentKeys ("tag", "z"));
    assertTrue (auth.getPersistentValues ("pat", "old").isEmpty ());
  }

  @Test
  public void directoryLookups () {
    assertEquals (Arrays.asList ("ann@test.org", "ann@home.org"),
      auth.getDirectoryValues ("ann", "mail"));
    assertEquals (Arrays.asList ("ben"),
      auth.getDirectoryKeys ("mail", "ben@test.org"));
    Map attrs = auth.getDirectoryAttributes ("ann",
      Arrays.asList ("phone", "fax"));
    assertEquals (Collections.singletonMap ("phone", Arrays.asList ("123")),
      attrs);
    assertTrue (auth.getDirectoryAttributes ("nobody",
      Arrays.asList ("mail")).isEmpty ());
  }

  @Test
  public void groups () {
    // "dev.member=ann,ben" makes dev the subject, so a group's members are its member values.
    assertEquals (Boolean.TRUE, auth.isGroupMember ("ben", "dev"));
    assertEquals (Boolean.FALSE, auth.isGroupMember ("cid", "dev"));
    assertEquals (Arrays.asList ("dev"), auth.getGroups ("ann"));
    assertEquals (Arrays.asList ("ann", "ben"), auth.getMembers ("dev"));
  }

  @Test
  public void hierarchy () {
    // Chain from ann: ben is her superior, then cid is ben's, so cid stands above ann.
    assertEquals (Boolean.TRUE, auth.isSuperior ("ann", "cid"));
    assertEquals (Boolean.FALSE, auth.isSuperior ("cid", "ann"));
    assertEquals (Arrays.asList ("ben", "cid"), auth.getSuperiors ("ann"));
    // Walking down from cid: ben names cid as superior, then ann names ben.
    assertEquals (Arrays.asList ("ben", "ann"), auth.getSubordinates ("cid"));
    assertTrue (auth.getSuperiors ("nobody").isEmpty ());
    // The chain skips the start and names already found, so the x/y loop ends after y.
    assertEquals (Arrays.asList ("y"), auth.getSuperiors ("x"));
  }

  @Test
  public void accessLists () {
    assertEquals (Boolean.TRUE, auth.aclCheck ("cid", Arrays.asList ("cid")));
    // ann's groups [dev] plus ann itself, kept only where they appear in [ops, dev], leave dev, so
    // true.
    assertEquals (Boolean.TRUE,
      auth.aclCheck ("ann", Arrays.asList ("ops", "dev")));
    assertEquals (Boolean.FALSE, auth.aclCheck ("ann", Arrays.asList ("ops")));
    // An empty list keeps nothing, so false.
    assertEquals (Boolean.FALSE, auth.aclCheck ("ann", Arrays.asList ()));
  }

  @Test
  public void evalUsesEnvironment () throws Exception {
    Map env = new HashMap ();
    env.put ("level", 3);
    assertEquals (Boolean.TRUE, auth.eval ("level > 2", env));
    // 3 * 2 + 1 = 7.
    assertEquals (7, auth.eval ("level * 2 + 1", env));
    try {
      // The unbalanced expression must come back as an EvalException mentioning parsing.
      auth.eval ("level * (", env);
      fail ("no EvalException");
    } catch (EvalException e) {
      assertTrue (e.getMessage (), e.getMessage ().contains ("parsing"));
    }
    // The server would serialize this File back as the reply; the client must refuse it with "not
    // allowed".
    env.put ("file", new java.io.File ("notes.txt"));
    try {
      auth.eval ("file", env);
      fail ("no EvalException for a java.io.File reply");
    } catch (EvalException e) {
      assertTrue (e.getMessage (), e.getMessage ().contains ("not allowed"));
    }
  }
}
