package com.dalnedor.anttasks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.PumpStreamHandler;
import org.apache.tools.ant.types.LogLevel;

/**
 * The main task is to invoke YUI Compressor via ANT.<br/>
 * <br/>
 * The algorithm is as follows:<br/>
 * <ol>
 * <li>We recieve the source base directory, destination directory and the source file name. The file name should result in the base
 * directory.</li>
 * <li>We determine the sub directory inside destination directory based on the extension of the file. It may be '/js' or '/css' or '/other'
 * </li>
 * <li>Using the specified tool we compress JS/CSS and put the result to the destination directory.
 * </ol>
 * <br/>
 * Example:<br/>
 * <ol>
 * <li>destBase = %c:/var/www%, srcBase = %c:/workspace/project/theme%,</li>
 * <li>srcFile = %c:/workspace/project/theme/css/main.css%</li>
 * <li>runExt = %.bat%, charset = %utf-8%</li>
 * </ol>
 * After this patching the src file will be passed to %(YUIHomeDir)%/run-css.bat c:/workspace/project/theme/css/main.css c:/var/www/css/css/main.css
 * utf-8, and the compressed version will appear at c:/var/www/css/css/main.css.
 */
public class ScrambleTask extends Task {

  /** Collection optimizations. */
  private static final int COLLECTION_THRESHOLD = 3;

  /** YUI home. */
  private File yuiHome;

  /** Extensions delimiter (regular expression). */
  private String delimiter = "\\s*,\\s*";

  /** JS extensions. */
  private String jsExt = "js";

  /** CSS extensions. */
  private String cssExt = "css";

  /** JS extentions. */
  private Collection<String> jsExtentions;

  /** CSS extentions. */
  private Collection<String> cssExtentions;

  /** Path to run JS. */
  private String runJs = "run-js";
  /** Path to run CSS. */
  private String runCss = "run-css";
  /** Run extension. */
  private String runExt = ".sh";

  /** Charset.. */
  private String charset = "utf8";

  /** Allow overwriting? */
  private boolean overwrite = false;

  /** Save reports directory. */
  private File reportsBase;

  /** Source file. */
  private File srcFile;
  /** Destination base. */
  private File destBase;
  /** Source base. */
  private File srcBase;

  /** Log level. */
  private LogLevel logLevel = LogLevel.VERBOSE;


  /**
   * @param overwrite the overwrite to set
   */
  public final void setOverwrite(final boolean overwrite) {
    this.overwrite = overwrite;
  }

  /**
   * @param charset the charset to set
   */
  public final void setCharset(final String charset) {
    this.charset = charset;
  }

  /**
   * @param logLevel the logLevel to set
   */
  public final void setLogLevel(final LogLevel logLevel) {
    this.logLevel = logLevel;
  }

  /**
   * @param reportsBase the reportsBase to set
   */
  public final void setReportsBase(final File reportsBase) {
    this.reportsBase = reportsBase;
  }

  /**
   * @param srcFile the srcFile to set
   */
  public final void setSrcFile(final File srcFile) {
    this.srcFile = srcFile;
  }

  /**
   * @param destBase the destBase to set
   */
  public final void setDestBase(final File destBase) {
    this.destBase = destBase;
  }

  /**
   * @param srcBase the srcBase to set
   */
  public final void setSrcBase(final File srcBase) {
    this.srcBase = srcBase;
  }

  /**
   * @param runJs the runJs to set
   */
  public final void setRunJs(final String runJs) {
    this.runJs = runJs;
  }

  /**
   * @param runCss the runCss to set
   */
  public final void setRunCss(final String runCss) {
    this.runCss = runCss;
  }

  /**
   * @param ext the runExt to set
   */
  public final void setRunExt(final String ext) {
    this.runExt = ext;
  }

  /**
   * @param yuiHome the yuiHome to set
   */
  public final void setYuiHome(final File yuiHome) {
    this.yuiHome = yuiHome;
  }

  /**
   * @param delimiter the delimiter to set
   */
  public final void setDelimiter(final String delimiter) {
    this.delimiter = delimiter;
  }

  /**
   * @param ext js extenstion
   */
  public final void setJsExt(final String ext) {
    this.jsExt = ext;
  }
  /**
   * @param ext css extension
   */
  public final void setCssExt(final String ext) {
    this.cssExt = ext;
  }

  /**
   * Splits on the 'delimiter' regex. Up to three extensions go into a list, and more go into a
   * hash set for faster contains checks.
   */
  private Collection<String> parseExtensions(final String extStr) {
    final String[] exts = extStr.split(delimiter);
    if (exts == null || exts.length == 0) {
      return null;
    }
    Collection<String> result;
    if (exts.length <= COLLECTION_THRESHOLD) {
      result = new ArrayList<String>(exts.length);
    } else {
      result = new HashSet<String>(exts.length);
    }
    for (final String ext : exts) {
      result.add(ext);
    }
    return result;
  }

  /**
   * The extension is everything after the first dot, so "app.min.js" gives "min.js", and it must
   * match a configured extension exactly. No dot or a trailing dot gives null, which matches
   * neither set.
   */
  private static String getExtension(final File f) {
    final String n = f.getName();
    final int i = n.indexOf('.');
    if (i < 0 || i + 1 >= n.length()) {
      return null;
    }
    return n.substring(i + 1);
  }

  /**
   * Return parent directory name.
   * @param name path where to search
   * @return parent directory
   */
  private static String parentDir(final String name) {
    // Returns null when there is no separator past index 0 or it is the last character. destFile
    // always starts with homeType and a separator, so it has one.
    final int i = name.lastIndexOf(File.separator);
    if (i < 1 || i + 1 >= name.length()) {
      return null;
    }
    return name.substring(0, i);
  }

  /**
   * Returns the first problem found, or null. Parsing the extension fields here is a side effect
   * that execute relies on before its contains checks.
   */
  private String ensureParameters() {
    if (yuiHome == null) {
      return "YUI Compressor home direcotry is undefined.";
    }
    jsExtentions = parseExtensions(jsExt);
    if (jsExtentions == null) {
      return "JS extensions are not set.";
    }
    cssExtentions = parseExtensions(cssExt);
    if (cssExtentions == null) {
      return "CSS extensions are not set.";
    }
    if (srcBase == null) {
      return "Sources base is not defined.";
    }
    if (destBase == null) {
      return "Destination base is not defined.";
    }
    if (srcFile == null) {
      return "Sources file is not defined.";
    }
    if (charset == null) {
      return "Character set is not defined.";
    }
    return null;
  }

  @Override
  public void execute() throws BuildException {
    /**
     * 1. Determine the script path
     * 2. Resolve the destination path
     * 3. Run the script
     */
    final String es = ensureParameters();
    if (es != null) {
      throw new BuildException(es);
    }

    // The command is yuiHome/ plus the script name plus runExt. Files of neither type use the JS
    // script but land under "other".
    String cmd = yuiHome.getAbsolutePath() + File.separator;
    final String homeType;
    if (jsExtentions.contains(getExtension(srcFile))) {
      cmd += runJs;
      homeType = "js";
    } else if (cssExtentions.contains(getExtension(srcFile))) {
      cmd += runCss;
      homeType = "css";
    } else {
      cmd += runJs;
      homeType = "other";
    }
    cmd += runExt;

    final String src = srcFile.getAbsolutePath();
    // srcFile must lie under srcBase. The extra 1 drops the separator. With srcBase /w/theme and
    // srcFile /w/theme/css/main.css, destFile is css/css/main.css.
    final String destFile = homeType + File.separator + src.substring(srcBase.getAbsolutePath().length() + 1);

    // ensure sub-directory
    new File(destBase, parentDir(destFile)).mkdirs();
    // The subdirectory is created before the overwrite check, so it exists even when the file is
    // skipped.
    final String dest = destBase.getAbsolutePath() + File.separator + destFile;

    log("Scrambling " + src + " to " + dest, logLevel.getLevel());
    if (!overwrite && new File(dest).exists()) {
      log("Destination file already exists.", logLevel.getLevel());
      return;
    }

    // Tool output is held in memory and is written only into the report.
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final ByteArrayOutputStream err = new ByteArrayOutputStream();
    final Execute exec = new Execute(new PumpStreamHandler(out, err));
    // The scripts receive, in order, the source path, the destination path and the charset.
    exec.setCommandline(new String[]{cmd, src, dest, charset});
    exec.setWorkingDirectory(yuiHome);
    try {
      final int res = exec.execute();
      // A nonzero exit status is logged as an error but does not fail the build.
      if (res == 0) {
        log("Execute scrambl status: " + res, logLevel.getLevel());
      } else {
        log("Execute scrambl status: " + res + " for " + srcFile.getAbsolutePath(), Project.MSG_ERR);
      }
      final int outS = out.size();
      final int errS = err.size();
      // A report is written only when reportsBase is set and the tool printed something.
      if (reportsBase != null && (outS > 0 || errS > 0)) { // we should report!!!
        final int i = destFile.lastIndexOf(File.separator);
        File pd = reportsBase;
        if (i > 0) {
          pd = new File(pd, destFile.substring(0, i));
        }
        pd.mkdirs();
        // The report mirrors destFile's directories and replaces the last extension, if any:
        // css/css/main.css becomes css/css/main.report under reportsBase.
        final int dot = destFile.lastIndexOf('.');
        final String name = destFile.substring(i + 1, dot > i ? dot : destFile.length());
        File report = new File(pd, name + ".report");
        log("Save report to " + report.getAbsolutePath(), logLevel.getLevel());
        report.getParentFile().mkdirs();
        report.createNewFile();
        final OutputStream stream = new FileOutputStream(report);
        if (out.size() > 0) {
          // The header bytes use the platform default charset, while the tool output is copied as
          // raw bytes.
          stream.write("===== Output =====\n".getBytes());
          stream.write(out.toByteArray());
        }
        if (errS > 0) {
          stream.write("===== Errors and warnings =====\n".getBytes());
          stream.write(err.toByteArray());
        }
        stream.close();
      }

    } catch (IOException e) { throw new BuildException(e); }

  }

}
