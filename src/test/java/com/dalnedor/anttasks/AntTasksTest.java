/*
 * Tests the Ant tasks end to end by running real Ant builds and checking the files, properties and
 * references those builds leave behind. Each test goes through ant, either via example for the
 * example's build file or via run for a one-task build written into the temporary folder. ant
 * points the "work" user property at that folder, captures warnings in log and runs one target.
 * read and write use the same folder, so a test can write its inputs, run a build, then read the
 * outputs. log is replaced on every ant call, so it only ever holds the latest build's output.
 */
package com.dalnedor.anttasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.types.FilterSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tasks in Ant: the example's targets with their work folder in a temporary one, and
 * builds of a single task, declared as 't', in that folder.
 */
public class AntTasksTest {

  /**
   * Absolute so that paths built from it, such as confBase and yuiHome, still resolve when a
   * build's basedir is the temporary folder.
   */
  private static final File EXAMPLE = new File("example").getAbsoluteFile();

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** What the last build logged at warning level and above. */
  private ByteArrayOutputStream log;

  /**
   * Builds and runs one target. Any BuildException from configuring or executing propagates to the
   * caller, which missingAttributesFail relies on.
   */
  private Project ant(final File build, final String target) {
    final Project p = new Project();
    final DefaultLogger logger = new DefaultLogger();
    log = new ByteArrayOutputStream();
    logger.setOutputPrintStream(new PrintStream(log));
    logger.setErrorPrintStream(new PrintStream(log));
    // Only warnings and errors reach log, so tests can search it for warnings without info noise.
    logger.setMessageOutputLevel(Project.MSG_WARN);
    p.addBuildListener(logger);
    // Set as a user property before the build file is parsed, so property tasks in that file
    // cannot override it.
    p.setUserProperty("work", tmp.getRoot().getPath());
    p.init();
    // Surefire's 'basedir' system property would otherwise stand for the build file's folder.
    p.setBasedir(build.getParent());
    ProjectHelper.configureProject(p, build);
    p.executeTarget(target);
    return p;
  }

  private Project example(final String target) {
    return ant(new File(EXAMPLE, "build.xml"), target);
  }

  /**
   * The body is pasted as raw XML inside target 't', so attribute values in test bodies use single
   * quotes to avoid clashing with the Java string.
   */
  private Project run(final String task, final String body) throws IOException {
    write("build.xml", "<project><taskdef name='t' classname='com.dalnedor.anttasks." + task
        + "'/><target name='t'>" + body + "</target></project>");
    return ant(new File(tmp.getRoot(), "build.xml"), "t");
  }

  private String read(final String name) throws IOException {
    return FileUtils.readFileToString(new File(tmp.getRoot(), name), "UTF-8");
  }

  private void write(final String name, final String text) throws IOException {
    FileUtils.writeStringToFile(new File(tmp.getRoot(), name), text, "UTF-8");
  }

  @Test
  public void changelogGetsVersionHeader() throws IOException {
    example("changelog");
    // The expected header carries today's date in yyyy-MM-dd, followed by the changelog entries.
    assertEquals("====== Version: 1.1 (" + new SimpleDateFormat("yyyy-MM-dd").format(new Date())
        + ") ======\n  Added the settings page.\nFixed the login form on small screens.\n",
        read("CHANGELOG"));
  }

  @Test
  public void filterSetIsFilledFromConfigurations() throws IOException {
    example("filter");
    assertEquals("server=localhost:8080\ndebug=true\ncache=on\n", read("settings.txt"));
  }

  @Test
  public void propertiesAreLoadedFromConfigurations() {
    final Project p = example("properties");
    assertEquals("localhost:8080", p.getProperty("app.server"));
    assertEquals("true", p.getProperty("app.debug"));
    assertEquals("on", p.getProperty("app.cache"));
  }

  @Test
  public void includeJoinsEveryLibraryWithEveryPart() {
    assertEquals("libs/core/res, libs/core/assets, libs/widgets/res, libs/widgets/assets",
        example("include").getProperty("libs.include"));
  }

  @Test
  public void libraryIsResolvedByNamePart() {
    final Project p = example("resolve");
    assertEquals("libs/widgets", p.getProperty("widgets.path"));
    assertEquals("widgets", p.getProperty("widgets.name"));
  }

  @Test
  public void flagsTakePropertyValues() throws IOException {
    example("flags");
    final String source = read("src/Config.java");
    assertTrue(source, source.contains("DEBUG = false; // debug, old=true\n"));
    assertTrue(source, source.contains("SERVER = \"localhost\"; // server, old=\"localhost\"\n"));
  }

  @Test
  public void scrambleCompressesJsAndCss() throws IOException {
    example("scramble");
    assertEquals("function add(b,a){return b+a};", read("www/js/js/app.js"));
    assertEquals("body{color:red}", read("www/css/css/main.css"));
  }

  @Test
  public void missingAttributesFail() throws IOException {
    // Each row holds the task class, the target body and the exact BuildException message
    // expected.
    final String[][] cases = {
        {"ChangelogTask", "<t version='1'/>", "'changelog' is a required attribute."},
        {"ChangelogTask", "<t file='CHANGELOG'/>", "'version' is a required attribute."},
        {"ConfigureFilterTask", "<t filterId='none'/>", "Filter 'none' was not found."},
        {"GenerateIncludeForLibsTask", "<t include='res'/>", "Set 'output' please"},
        {"GenerateIncludeForLibsTask", "<t output='o'/>", "Set 'include' please"},
        {"ResolveLibrary", "<t namePart='core'/>", "Specify all the attributes."},
        {"ScrambleTask", "<t yuiHome='.' srcBase='.' destBase='.'/>", "Sources file is not defined."},
        {"SetFlagsTask", "<t/>", "File set is not defined"}};
    // fail throws an AssertionError, which the BuildException catch does not trap, so a build that
    // succeeds is reported with its body.
    for (final String[] c : cases) {
      try {
        run(c[0], c[1]);
        fail(c[1]);
      } catch (final BuildException e) {
        assertEquals(c[2], e.getMessage());
      }
    }
  }

  @Test
  public void changelogLeavesEmptyAndVersionedFilesAlone() throws IOException {
    // Both an empty file and one that already starts with a version header must come back
    // unchanged when version 2.0 is given.
    for (final String text : new String[] {"", "====== Version: 1.0 (2026-01-01) ======\n  Fixed.\n"}) {
      write("CHANGELOG", text);
      run("ChangelogTask", "<t file='CHANGELOG' version='2.0'/>");
      assertEquals(text, read("CHANGELOG"));
    }
  }

  @Test
  public void missingConfigurationIsSkippedAndFirstListedWins() throws IOException {
    final String conf = "conf='qa, prod, dev' confBase='" + new File(EXAMPLE, "conf") + "'";
    final Project filtered = run("ConfigureFilterTask", "<filterset id='filter.main'/><t " + conf + "/>");
    assertEquals("www.example.com",
        ((FilterSet) filtered.getReference("filter.main")).getFilterHash().get("app.server"));
    // The next run replaces log, so each warning check sees only its own build's output.
    assertTrue(log.toString().contains("File qa.properties doesn't exist."));
    final Project loaded = run("PropertiesTask", "<t " + conf + "/>");
    assertEquals("www.example.com", loaded.getProperty("app.server"));
    assertTrue(log.toString().contains("File qa.properties doesn't exist."));
  }

  @Test
  public void libraryNameIgnoresTrailingSeparator() throws IOException {
    // The reference value ends in a slash: the path property keeps it, while the name property is
    // expected without it.
    final Project p = run("ResolveLibrary", "<property name='android.library.reference.1' value='libs/core/'/>"
        + "<t namePart='core' propertiesPrefix='lib'/>");
    assertEquals("libs/core/", p.getProperty("lib.path"));
    assertEquals("core", p.getProperty("lib.name"));
  }

  @Test
  public void scrambleKeepsDestinationAndReportsRejectedSource() throws IOException {
    write("theme/js/kept.js", "var kept = 1;\n");
    write("www/js/js/kept.js", "old");
    write("theme/js/bad.js", "var = ;\n");
    write("theme/v1.0/LICENSE", "var = ;\n");
    final String attrs = "yuiHome='" + new File(EXAMPLE, "yui") + "' srcBase='theme' destBase='www' reportsBase='reports'";
    // Three tasks run in one target: a valid script whose destination already exists, an invalid
    // script, and an invalid file with no js or css extension.
    run("ScrambleTask", "<t " + attrs + " srcFile='theme/js/kept.js'/><t " + attrs + " srcFile='theme/js/bad.js'/>"
        + "<t " + attrs + " srcFile='theme/v1.0/LICENSE'/>");
    // The existing destination must keep its "old" content rather than be rewritten from the valid
    // source.
    assertEquals("old", read("www/js/js/kept.js"));
    assertTrue(read("reports/js/js/bad.report").contains("missing variable name"));
    // The file without a js or css extension gets its report under an "other" folder instead.
    assertTrue(read("reports/other/v1.0/LICENSE.report").contains("missing variable name"));
  }
}
