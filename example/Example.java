/*
 * Makes one call of each kind (adding and reading a transient value, a group membership check, the
 * superior chain, directory attributes, an access-list check and expression evaluation) and prints
 * each reply beside its label, then closes the client.
 */
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.minerex.authorization.Authorizer;

/**
 * Example caller of the library: asks the server named in
 * authorization.properties a few questions and prints the answers.
 */
public class Example {
  /** Runs the example. */
  public static void main (String[] args) throws Exception {
    Authorizer auth = Authorizer.getInstance ();
    System.out.println ("putTransient: "
      + auth.putTransient ("alice", "role", "editor"));
    System.out.println ("getTransientValues: "
      + auth.getTransientValues ("alice", "role"));
    System.out.println ("isGroupMember alice staff: "
      + auth.isGroupMember ("alice", "staff"));
    System.out.println ("getSuperiors alice: " + auth.getSuperiors ("alice"));
    System.out.println ("getDirectoryAttributes alice: "
      + auth.getDirectoryAttributes ("alice", Arrays.asList ("mail", "phone")));
    System.out.println ("aclCheck alice [staff]: "
      + auth.aclCheck ("alice", Arrays.asList ("staff")));
    // The environment maps names to values that the expression can refer to.
    Map env = new HashMap ();
    env.put ("level", 3);
    // With level 3 this reads 3 * 2 > 5, that is 6 > 5, so true should be printed.
    System.out.println ("eval level * 2 > 5: " + auth.eval ("level * 2 > 5", env));
    auth.close ();
  }
}
