/*
 * Checks that, with nothing listening, Authorizer calls signal failure by their return values,
 * FALSE or an empty list, and write the method name to standard error instead of throwing.
 */
package com.minerex.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.Test;

public class NoServerTest {
  @Test
  public void callsFailQuietlyWhenNothingListens () throws Exception {
    // Binding port 0 gets a free port; closing it leaves nothing listening there.
    ServerSocket free = new ServerSocket (0);
    int port = free.getLocalPort ();
    free.close ();
    Authorizer auth = Authorizer.getInstance ("localhost", port);
    ByteArrayOutputStream err = new ByteArrayOutputStream ();
    PrintStream old = System.err;
    // Captures standard error; the finally block restores it.
    System.setErr (new PrintStream (err, true));
    try {
      assertEquals (Boolean.FALSE, auth.putPersistent ("u", "a", "v"));
      assertTrue (auth.getGroups ("u").isEmpty ());
    } finally {
      System.setErr (old);
    }
    assertTrue (err.toString ().contains ("putPersistent: "));
    assertTrue (err.toString ().contains ("getGroups: "));
  }
}
