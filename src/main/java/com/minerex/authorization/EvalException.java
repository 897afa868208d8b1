package com.minerex.authorization;

/**
 * Thrown when an evaluation on the authorization server fails.
 *
 */
public class EvalException extends Exception {
  public EvalException () {
    super ();
  }
  public EvalException (String arg) {
    super (arg);
  }
}
