/*
 * Scans the numbered library reference properties from 1 and stops at the first path containing
 * namePart. It publishes that path as prefix.path and its last segment as prefix.name, and sets
 * nothing if none matches.
 */
package com.dalnedor.anttasks;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class ResolveLibrary extends Task {

  private String namePart;
  private String propertiesPrefix;

  public void setNamePart(String namePart) {
    this.namePart = namePart;
  }

  public void setPropertiesPrefix(String propertiesPrefix) {
    this.propertiesPrefix = propertiesPrefix;
  }

  @Override
  public void execute() throws BuildException {
    if (namePart == null || propertiesPrefix == null) {
      throw new BuildException("Specify all the attributes.");
    }
    int i = 0;
    String path = null;
    final Project project = this.getProject();
    while ((path = project.getProperty("android.library.reference." + (++i))) != null) {
      if (!path.contains(namePart)) { continue; }

      // The path is stored as given, before any trailing separator is removed.
      project.setProperty(propertiesPrefix + ".path", path);
      int index = path.lastIndexOf(File.separator);
      // A trailing separator is dropped before taking the last segment, so "libs/core/" yields the
      // name "core".
      if (index == path.length() - 1) {
        path = path.substring(0, path.length() - 1);
        index = path.lastIndexOf(File.separator);
      }
      String name = index >= 0 ? path.substring(index + 1) : path;
      project.setProperty(propertiesPrefix + ".name", name);

      break;
    }
  }

}
