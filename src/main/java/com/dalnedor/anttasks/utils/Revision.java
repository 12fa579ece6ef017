/*
 * Splits a revision string like 1.2.3-beta-RC into dotted version segments, an optional testing
 * version and an optional classifier, and orders revisions by segments, then testing version, then
 * classifier.
 */
package com.dalnedor.anttasks.utils;

public class Revision implements Comparable<Revision> {

  private String[] versions;
  private String testingVersion;
  private String classifier;

  public Revision(String rev) {
    // Two dash parts give only a classifier; three or more give the testing version then the
    // classifier, and any later parts are dropped.
    String[] parts = rev.split("-");
    this.versions = parts[0].split("\\.");
    if (parts.length > 1) {
      if (parts.length < 3) {
        this.classifier = parts[1];
      } else {
        testingVersion = parts[1];
        classifier = parts[2];
      }
    }
  }
  
  public String getTestingVersion() {
    return testingVersion;
  }
  
  public String getClassifier() {
    return classifier;
  }
  
  public String getMainVersion() {
    return versions[0];
  }

  public String getBuildVersion() {
    if (versions.length > 1) return versions[1];
    return null;
  }

  public String getBugsVersion() {
    if (versions.length > 2) return versions[2];
    return null;
  }
  
  private int compStrs(String str1, String str2) {
    // Null sorts after any value, so 1.0 ranks above 1.0-RC.
    if (str1 != str2) {
      if (str1 == null) {
        return 1;
      }
      if (str2 == null) {
        return -1;
      }
      return str1.compareTo(str2);
    }
    return 0;
  }

  @Override
  public int compareTo(Revision o) {
    String[] longer;
    String[] shorter;
    int direction;
    // Equal lengths take the argument as longer with direction -1, so the result still reads as
    // this minus the argument.
    if (versions.length > o.versions.length) {
      longer = versions;
      shorter = o.versions;
      direction = 1;
    } else {
      longer = o.versions;
      shorter = versions;
      direction = -1;
    }
    for (int i = 0; i < shorter.length; i++) {
      int res = 0;
      try { // trying to compare integers
        // 1.2 against 1.10 gives 2 - 10 = -8, so 1.2 is smaller; non-integer segments fall back to
        // string order.
        res = direction * (Integer.parseInt(longer[i]) - Integer.parseInt(shorter[i]));
      } catch (NumberFormatException e) { // string comparison
        res = direction * longer[i].compareTo(shorter[i]);
      }
      if (res != 0) { return res; }
    }
    // With equal prefixes, more segments wins, so 1.2.1 beats 1.2.
    if (longer.length > shorter.length) { return direction; }
    int res = compStrs(testingVersion, o.testingVersion);
    if (res != 0) { return res; }
    return compStrs(classifier, o.classifier);
  }

}
