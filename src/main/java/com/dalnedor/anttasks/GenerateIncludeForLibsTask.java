/*
 * Builds a comma-separated list by joining every trimmed entry of the include attribute onto the
 * path held in each library reference property, then stores the list in the property named by
 * output.
 */
package com.dalnedor.anttasks;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class GenerateIncludeForLibsTask extends Task {

  private String include;
  private String output;

  public void setOutput(String output) {
    this.output = output;
  }

  public void setInclude(String include) {
    this.include = include;
  }

  @Override
  public void execute() throws BuildException {
    if (output == null) {
      throw new BuildException("Set 'output' please");
    }
    if (include == null) {
      throw new BuildException("Set 'include' please");
    }
    String[] includeParts = include.split(",");
    for (int i = 0; i < includeParts.length; i++) {
      includeParts[i] = includeParts[i].trim();
    }
    int i = 0;
    String path = null;
    final Project project = this.getProject();
    StringBuilder result = new StringBuilder();
    // Numbering starts at 1 and stops at the first missing index. References lib1 and lib2 with
    // include "a, b" give "lib1/a, lib1/b, lib2/a, lib2/b" (using the platform separator).
    while ((path = project.getProperty("android.library.reference." + (++i))) != null) {
      for (String part : includeParts) {
        result.append(path).append(File.separator).append(part).append(", ");
      }
    }
    // Drops the trailing ", ". When no reference exists, the output property is never set.
    if (result.length() > 0) {
      result.delete(result.length() - 2, result.length());
      project.setProperty(output, result.toString());
    }
  }

}
