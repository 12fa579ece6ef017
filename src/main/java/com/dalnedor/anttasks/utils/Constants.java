package com.dalnedor.anttasks.utils;

import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

/**
 * Shared constants for the Ant tasks; VERSION_PATTERN matches whole lines of the form text ==
 * Version: text ==.
 */
public final class Constants {
  private Constants() {}
  
  /** Pattern for matching version lines. */
  public static final Pattern VERSION_PATTERN = Pattern.compile(".*== Version: .*==");
  
  /** Default date format. */
  public static final SimpleDateFormat STANDARD_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

  /** Eclipse classpath file name. */
  public static final String CLASSPATH_FILE_NAME = ".classpath";
  
  /** Properties file extension. */
  public static final String PROPERTIES_EXT = ".properties";
  
}
