package com.dalnedor.anttasks;

import com.dalnedor.anttasks.utils.Constants;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Property;

/**
 * Property task that loads properties from several configuration files.
 */
public class PropertiesTask extends Property {

  /** Build configurations. */
  private String conf = null;

  /** Base directory with configuration files. */
  private File confBase = null;

  /** Configuration names delimiter. */
  private String delimiter = ",";

  /** Should we trim names. */
  private boolean trim = true;

  private List<File> files = null;

  public void setConf(final String conf) {
    this.conf = conf;
  }

  /**
   * @param confBase the confBase to set
   */
  public final void setConfBase(final File confBase) {
    this.confBase = confBase;
  }

  /**
   * @param delimiter the delimiter to set
   */
  public void setDelimiter(final String delimiter) {
    this.delimiter = delimiter;
  }

  /**
   * @param trim the trim to set
   */
  public void setTrim(final boolean trim) {
    this.trim = trim;
  }

  private void load(final File file) {
    super.loadFile(file);
  }

  /**
   * Once 'conf' has been resolved, the file Property passes in is ignored, and the collected files
   * are loaded in order instead.
   */
  @Override
  protected void loadFile(final File file) throws BuildException {
    if (files != null) {
      for (final File f : files) {
        load(f);
      }
    } else {
      super.loadFile(file);
    }
  }

  @Override
  public void execute() throws BuildException {
    if (conf != null) {
      if (confBase == null) { confBase = getProject().getBaseDir(); }
      files = new LinkedList<File>();
      final StringTokenizer st = new StringTokenizer(conf, delimiter);
      while (st.hasMoreElements()) {
        String cName = st.nextToken();
        if (trim) { cName = cName.trim(); }
        final File f = new File(confBase, cName + Constants.PROPERTIES_EXT);
        if (!f.exists()) {
          log("File " + f.getName() + " doesn't exist.", Project.MSG_WARN);
          continue;
        }
        // Files are loaded in listed order. Ant properties can't be overwritten once set, so a key
        // in an earlier configuration wins over later ones.
        files.add(f);
      }
      // This placeholder only makes Property.execute take its file branch and call loadFile. The
      // placeholder itself is never read.
      if (files != null) { setFile(new File("absolutely unknown file")); }
    }

    super.execute();
  }

}
