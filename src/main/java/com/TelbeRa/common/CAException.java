package com.TelbeRa.common;

/**
 * This is the base Exception class for the TelbeRa native code.
 * 
 * <br/><br/>
 * All the {@link Exception} implemented should MUST extends to this.
 * <b>Do not alter this class as this is the root class for all Exception declarations.</b>
 * 
 */
public class CAException
extends Exception {

	/**
	 * Kept fixed so serialized instances stay compatible while the fields are unchanged.
	 */
	public static final long serialVersionUID = 1L;

	public CAException() {
		super();
	}

	public CAException(final String message) {
		super(message);
	}

	public CAException(final Throwable cause) {
		super(cause);
	}

	public CAException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
