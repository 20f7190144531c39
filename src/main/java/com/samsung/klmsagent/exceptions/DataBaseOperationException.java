package com.samsung.klmsagent.exceptions;

/**
 * Exception to be thrown if there is are problems in Data Base Operation or Access.
 * The operations may be : Updation, Deletion, Addition and Data Read Issues.
 */
public class DataBaseOperationException extends Exception {

    /**
     * Construcotor or Class.
     */
	public DataBaseOperationException() {
        super();
    }

    /**
     * Constructor with error Message.
     * @param string - error message
     */
    public DataBaseOperationException(final String string) {
        super(string);
    }

}
