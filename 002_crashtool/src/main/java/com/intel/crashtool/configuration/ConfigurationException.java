package com.intel.crashtool.configuration;

/**
 * Raised when a configuration bean cannot be loaded.
 */
public class ConfigurationException extends Exception {

  private static final long serialVersionUID = -2905430410342546731L;

  /**
   * The only constructor, so a cause must always be passed along with the message.
   */
  public ConfigurationException(String message, Exception cause) {
    super(message, cause);
  }
}
