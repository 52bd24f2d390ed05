/*
 * Represents a failure to process a message. It keeps its own cause field, so getCause, the
 * getCause* helpers, printStackTrace and equals all read that field. The getCause* helpers fall
 * back to the extracted strings when there is no cause. It converts in both directions with error
 * Messages: one constructor takes a Message's error text, toMessage builds a Message from the
 * exception, and isErrorMessage tests whether a reply carries an error.
 */
package com.g1.dcg.message;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Message processing exception. Thrown when a message cannot be processed,
 * optionally wrapping the underlying cause. An error Message can be converted
 * to and from this exception.
 */
public class MessageProcessingException
		extends Exception {

	private String extractedErrorClass = null;



	private String extractedErrorMessage = null;

	private Throwable cause;

	/**
	 * This is true only where reflection finds no getCause on Exception; then printStackTrace
	 * appends the cause itself. Otherwise the inherited printing already reaches the cause through
	 * the overridden getCause.
	 */
	private static boolean printCause = false;

	static {
		// Print the cause manually only when Exception has no getCause method
		try {
			Exception.class.getMethod("getCause");
		}
		catch (NoSuchMethodException nsme) {
			printCause = true;
		}

	}

	public MessageProcessingException(Message errorMessage) {
		// A null Message or a null error text gives an exception with a null message.
		this(errorMessage == null ? null : errorMessage.getError());
	}

	public MessageProcessingException() {
		super();
	}

	/**
	 * Creates an exception with the given error message.
	 */
	public MessageProcessingException(String message) {
		super(message);
	}

	public MessageProcessingException(Throwable error) {
		// The message stays null here, so getMessage returns null while getCauseMessage returns
		// the cause's message.
		super();
		this.cause = error;
	}

	public MessageProcessingException(String message, Throwable error) {
		super(message);
		this.cause = error;
	}

	public Throwable getCause() {
		return cause;
	}

	// The cause details come either from the Throwable cause or from
	// extracted strings

	public String getCauseClassName() {
		String result = null;

		if (this.cause != null) {
			result = cause.getClass().getName();
		}
		else {
			if (extractedErrorClass != null) {
				result = extractedErrorClass;
			}
		}
		return result;
	}

	public String getCauseMessage() {
		String result = null;

		if (this.cause != null) {
			result = cause.getMessage();
		}
		else {
			if (extractedErrorMessage != null) {
				result = extractedErrorMessage;
			}
		}
		return result;
	}

	public String getCauseStackTrace() {
		String result = null;

		if (this.cause != null) {
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			cause.printStackTrace(printWriter);
			result = stringWriter.toString();
		}
		else {
			if (extractedErrorMessage != null) {
				result = extractedErrorMessage;
			}
		}
		return result;
	}

	public void printStackTrace() {
		printStackTrace(System.err);
	}

	public void printStackTrace(PrintStream ps) {
		synchronized (ps) {
			super.printStackTrace(ps);
			if (printCause) {
				if (this.cause != null) {
					ps.print("Caused by: ");
					cause.printStackTrace(ps);
				}
			}
		}
	}

	public void printStackTrace(PrintWriter pw) {
		synchronized (pw) {
			super.printStackTrace(pw);
			if (printCause) {
				if (this.cause != null) {
					pw.print("Caused by: ");
					cause.printStackTrace(pw);
				}
			}
		}
	}

	public Message toMessage() {
		Message msg = new Message();

		// For example, new MessageProcessingException("bad", new IOException("reset")) yields
		// error "reset". With a null cause message it falls back to "bad". If both are null, the
		// Message has no error and isErrorMessage reports false.
		String errorMessage = this.getCauseMessage();
		if (errorMessage == null) {
			errorMessage = this.getMessage();
		}

		msg.setError(errorMessage);

		return msg;
	}

	public static boolean isErrorMessage(Message msg) {
		return msg != null && msg.getError() != null;
	}

	public boolean equals(Object o) {
		boolean result = false;

		if (o == this) {
			result = true;
		}
		else {
			if (o instanceof MessageProcessingException) {
				MessageProcessingException in = (MessageProcessingException) o;

				// Two exceptions are equal only when the message, cause class, cause message and
				// cause stack trace text all match.
				result = (equals(in.getMessage(), this.getMessage()) &&
						equals(in.getCauseClassName(), this.getCauseClassName()) &&
						equals(in.getCauseMessage(), this.getCauseMessage()) &&
						equals(in.getCauseStackTrace(), this.getCauseStackTrace()));
			}
		}
		return result;
	}

	/**
	 * Consistent with equals: built from the message alone.
	 */
	public int hashCode() {
		return getMessage() == null ? 0 : getMessage().hashCode();
	}

	private static boolean equals(Object o1, Object o2) {
		// Two nulls are equal; null and non-null are not.
		return ((o1 == o2) || (o1 != null && o1.equals(o2)));
	}
}
