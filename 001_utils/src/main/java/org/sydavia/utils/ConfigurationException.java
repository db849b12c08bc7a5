package org.sydavia.utils;

/**
 * Thrown when configuration (e.g. a property file or a property value) is missing or invalid.
 */
public class ConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * @param message error message
     */
    public ConfigurationException(String message) {
        super(message);
    }

    /**
     * @param message error message
     * @param cause   the underlying failure
     */
    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
