/*
 * Holds the logger name shared by the log4j and SLF4J listeners.
 */
package org.cyvalio.kid;

public class Constants {

    public static final String LOGGER_NAME = "org.cyvalio.kid.TimingLogger";

}
