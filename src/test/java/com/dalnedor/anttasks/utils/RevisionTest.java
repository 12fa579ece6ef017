/*
 * Checks how Revision splits a version of dotted numbers and dash-separated suffixes into named
 * parts, and how compareTo orders such versions.
 */
package com.dalnedor.anttasks.utils;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RevisionTest {

  @Test
  public void splitsVersionString() {
    final Revision r = new Revision("1.2.3-rc1-beta");
    assertEquals(asList("1", "2", "3", "rc1", "beta"), asList(r.getMainVersion(), r.getBuildVersion(),
        r.getBugsVersion(), r.getTestingVersion(), r.getClassifier()));
    // Parts absent from the string come back as null rather than empty.
    final Revision single = new Revision("2-beta");
    assertEquals(asList("2", null, null, null, "beta"), asList(single.getMainVersion(),
        single.getBuildVersion(), single.getBugsVersion(), single.getTestingVersion(), single.getClassifier()));
  }

  /** Numbers compare as numbers, more parts sort later, and a missing suffix after a present one. */
  @Test
  public void ordersRevisions() {
    final String[] ordered = {"1.2-rc1-beta", "1.2-beta", "1.2", "1.2.1", "1.9", "1.10", "2"};
    // Every adjacent pair is compared in both directions, so the chain checks both "less than" and
    // "greater than" results from compareTo.
    for (int i = 1; i < ordered.length; i++) {
      final Revision lower = new Revision(ordered[i - 1]);
      final Revision higher = new Revision(ordered[i]);
      assertTrue(ordered[i - 1] + " < " + ordered[i], lower.compareTo(higher) < 0);
      assertTrue(ordered[i] + " > " + ordered[i - 1], higher.compareTo(lower) > 0);
    }
  }
}
