package com.dalnedor.anttasks;

import com.dalnedor.anttasks.utils.Constants;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FilterSet;

/**
 * This task configures the defined FilterSet for a specified configuration.
 */
public class ConfigureFilterTask extends Task {

  /** Filter id. */
  private String filterId = "filter.main";

  /** Build configuration. */

  private String conf = "dev";

  /** Base directory with configuration files. */
  private File confBase = null;

  /** Configuration names delimiter. */
  private String delimiter = ",";

  /** Should we trim names. */
  private boolean trim = true;

  /** Begin token. */
  private String beginToken = null;
  /** End token. */
  private String endToken = null;

  /** The real order of configurations. LinkedList. */
  private LinkedList<String> realConfOrder = null;


  /**
   * @param confBase the confBase to set
   */
  public final void setConfBase(final File confBase) {
    this.confBase = confBase;
  }

  /**
   * @param beginToken the beginToken to set
   */
  public final void setBeginToken(final String beginToken) {
    this.beginToken = beginToken;
  }

  /**
   * @param endToken the endToken to set
   */
  public final void setEndToken(final String endToken) {
    this.endToken = endToken;
  }

  /**
   * @param filterId the filterId to set
   */
  public final void setFilterId(final String filterId) {
    this.filterId = filterId;
  }

  /**
   * @param conf the conf to set
   */
  public final void setConf(final String conf) {
    this.conf = conf;
  }

  /**
   * @param delimiter the delimiter to set
   */
  public final void setDelimiter(final String delimiter) {
    this.delimiter = delimiter;
  }


  /**
   * @param trim the trim to set
   */
  public final void setTrim(final boolean trim) {
    this.trim = trim;
  }


  /**
   * This is null until execute has run. The order is reversed relative to 'conf' and includes
   * names whose file is missing.
   */
  List<String> getRealConfOrder() {
    return realConfOrder;
  }


  @Override
  public void execute() throws BuildException {
    // A reference of any other type fails this cast with ClassCastException.
    final FilterSet filter = (FilterSet) getProject().getReference(filterId);
    if (filter == null) {
      throw new BuildException("Filter '" + filterId + "' was not found.");
    }
    // The default is stored in the field, so later executions keep using the project base
    // directory.
    if (confBase == null) { confBase = getProject().getBaseDir(); }
    log("Configure filter " + filterId + " for [" + conf + "] configuations.", Project.MSG_VERBOSE);

    // Every character of 'delimiter' separates names, and empty names are skipped.
    final StringTokenizer st = new StringTokenizer(conf, delimiter);
    final LinkedList<File> pFiles = new LinkedList<File>();
    realConfOrder = new LinkedList<String>();
    while (st.hasMoreElements()) {
      String confName = st.nextToken();
      if (trim) { confName = confName.trim(); }
      // addFirst reverses the list. For conf "dev, prod", prod comes first both here and in the
      // order files are fed to the filter.
      realConfOrder.addFirst(confName);
      final File f = new File(confBase, confName + Constants.PROPERTIES_EXT);
      if (!f.exists()) {
        log("File " + f.getName() + " doesn't exist.", Project.MSG_WARN);
        continue;
      }
      pFiles.addFirst(f);
    }

    // Tokens are applied only when at least one properties file exists. Otherwise the filter is
    // left untouched.
    if (!pFiles.isEmpty()) {
      if (beginToken != null) {
        filter.setBeginToken(beginToken);
      }
      if (endToken != null) {
        filter.setEndToken(endToken);
      }
      for (final File f : pFiles) {
        filter.setFiltersfile(f);
      }
      log("Filter was set.", Project.MSG_VERBOSE);
    } else {
      log("Filter "
          + " was not configured for configurations " + conf
          + " (delimiter: " + delimiter + ").", Project.MSG_WARN);
    }
  }

}
