package com.samsung.klmsagent.exceptions;

import com.samsung.klmsagent.util.KLMSLogger;

import java.io.IOException;

/**
 * Exception to be thrown id the call to the server is failed.
 * */
public class KLMSServerCallFailedException extends Exception {
    private static final long serialVersionUID = -5755955786711543405L;

    /**
     * Default constructor.
     */
    public KLMSServerCallFailedException() {
        super();
    }

    /**
     * Constructor with error Message to be set.
     * @param message - Message to be set.
     */
    public KLMSServerCallFailedException(String message) {
        super(message);
    }

    /**
     * Constructor with tag, error message and the object to throw .
     * @param string - Tag
     * @param message - error message
     * @param cause Object to throw.
     */
    public KLMSServerCallFailedException(String string, String message, Throwable cause) {
        super(message, cause);
        KLMSLogger.e(string + ":" + message, cause);
    }

	public KLMSServerCallFailedException(int statusCode, String streamToString, IOException e) {
	}

}
