/*
 * Prepends a version header to a changelog file unless its first line already matches the shared
 * version pattern. execute checks that both attributes are set, reads the whole file into memory,
 * strips leading whitespace and tests the first line. Only when a header is added is the file
 * rewritten, with the current date in the shared date format.
 */
package com.dalnedor.anttasks;

import com.dalnedor.anttasks.utils.Constants;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.regex.Matcher;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * The main task is to update CHANGELOG file.
 */
public class ChangelogTask extends Task {

  /** Changelog file. */
  private File file;

  /** Current version name. */
  private String version;

  /**
   * @param file the file to set
   */
  public final void setFile(final File file) {
    this.file = file;
  }

  /**
   * @param version the version to set
   */
  public final void setVersion(final String version) {
    this.version = version;
  }

  private boolean isSpace(final char ch) {
    return ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t';
  }

  @Override
  public void execute() throws BuildException {
    if (file == null) {
      throw new BuildException("'changelog' is a required attribute.", getLocation());
    }
    if (version == null) {
      throw new BuildException("'version' is a required attribute.", getLocation());
    }

    log("Preparing " + file.getName() + " for packing.");

    final StringBuilder content = new StringBuilder();
    try {
      final FileReader r = new FileReader(file);
      final int bufSize = 4096;
      final char[] buf = new char[bufSize];
      int cnt = 0;
      while ((cnt = r.read(buf)) >= 0) {
        content.append(buf, 0, cnt);
      }
      r.close();
    } catch (IOException e) { throw new BuildException(e, getLocation()); }

    if (content.length() == 0) {
      log(file.getName() + " is empty.");
      return;
    }

    int i = 0;
    // The loop's i++ also counts the first non-space character, so with "  \nX" it stops at i=4,
    // and delete(0, 3) removes exactly the three leading whitespace characters.
    while (i < content.length() && isSpace(content.charAt(i++))) { }
    if (i > 0) { content.delete(0, i - 1); }

    final int nlIndex = content.indexOf("\n");
    // Needs a non-empty first line ending in "\n". Content with no newline, or an all-blank file,
    // is reported as empty and left unchanged.
    if (nlIndex < 1) {
      log(file.getName() + " is empty.");
      return;
    }
    final Matcher m = Constants.VERSION_PATTERN.matcher(content.subSequence(0, nlIndex));
    if (m.matches()) {
      log(file.getName() + " already has a version.");
      return;
    }

    // The two spaces after the header's newline indent the old first line. Later lines keep their
    // own indentation.
    content.insert(0, "====== Version: " + version + " ("
        + Constants.STANDARD_DATE_FORMAT.format(new Date())
        + ") ======\n  ");

    try {
      final FileWriter w = new FileWriter(file);
      w.append(content.toString());
      w.close();
    } catch (IOException e) { throw new BuildException(e, getLocation()); }

    log(file.getName() + " file was modified.");

  }

}
