/*
 * Rewrites, in place, every file in the configured file sets. Each "X = old; // @prop@" becomes "X
 * = value; // prop, old=old", where value is the project property prop. Because the rewritten
 * marker loses its @ signs, a second run leaves those lines alone.
 */
package com.dalnedor.anttasks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.resources.FileResource;
import org.apache.tools.ant.types.resources.FileResourceIterator;

/**
 * This tasks allows to set various flags for the source.
 */
public class SetFlagsTask extends Task {

  /** Pattern for replacements. */
  private static final Pattern PATTERN = Pattern.compile("(.+?) = (.+?); // @(.+?)@"); // 1=command, 2=old, 3=property

  /** Files. */
  private final LinkedList<FileSet> files = new LinkedList<FileSet>();

  public void addConfiguredFileSet(final FileSet files) {
    this.files.add(files);
  }

  private String process(final String source) {
    final Matcher m = PATTERN.matcher(source);
    final StringBuffer result = new StringBuffer();
    while (m.find()) {
      final String property = m.group(3);
      final String oldValue = m.group(2);
      String value = getProject().getProperty(property);
      if (value == null) {
        value = oldValue;
      }
      // quoteReplacement stops "$" or "\" in code or property values from being read as group
      // references by appendReplacement.
      final String r = Matcher.quoteReplacement(m.group(1))
          + " = " + Matcher.quoteReplacement(value)
          + "; // " + Matcher.quoteReplacement(property)
          + ", old=" + Matcher.quoteReplacement(oldValue);
      m.appendReplacement(result, r);
    }
    m.appendTail(result);
    return result.toString();
  }

  @Override
  public void execute() {
    // At least one nested file set is required.
    if (files.isEmpty()) {
      throw new BuildException("File set is not defined");
    }
    for (final FileSet fileSet : files) {
      final FileResourceIterator iterator = (FileResourceIterator) fileSet.iterator();
      while (iterator.hasNext()) {
        final FileResource fileR = (FileResource) iterator.next();
        log("Process " + fileR.getFile().getAbsolutePath());

        // The whole file is read as UTF-8 and its stream closed before the output stream is
        // opened, because both streams point to the same file.
        InputStream stream = null;
        String source;
        try {
          stream = fileR.getInputStream();
          source = IOUtils.toString(stream, "UTF-8");
        } catch (final IOException e) {
          throw new BuildException(e);
        } finally {
          IOUtils.closeQuietly(stream);
        }

        OutputStream out = null;
        try {
          out = fileR.getOutputStream();
          IOUtils.write(process(source), out, "UTF-8");
        } catch (final IOException e) {
          throw new BuildException(e);
        } finally {
          IOUtils.closeQuietly(out);
        }
      }
    }
  }

}
