package com.zoho.delta.agent;

/**
 * Unchecked, so callers need not declare it. The integer code identifies the failure.
 */
public class DeltaAgentException extends RuntimeException {

    private static final long serialVersionUID = 78097555L;

    public static final int VALID_CERTIFICATE_NOT_AVAILABLE_IN_KEYSTORE = 10001;
    public static final int FILENAME_EXTENSION_MISMATCH = 10002;
    public static final int PATCH_DOWNLOAD_RETRY_COUNT_EXCEED = 10003;
    public static final int UNABLE_TO_GENERATE_CHECKSUM = 10004;
    public static final int CHECKSUM_VALIDATION_FAILED = 10005;
    public static final int PATCH_INTEGRITY_VALIDATION_FAILED = 10006;
    public static final int NO_ENTRY_FOUND_FOR_FILENAME = 10007;
    public static final int INITIALIZATION_ERROR = 10008;
    public static final int UNDEFINED_ERROR = -1;

    private final int errorCode;
    private final String message;

    /**
     * No cause is recorded with this constructor.
     */
    public DeltaAgentException(int errorCode, String message) {
	this.errorCode = errorCode;
	this.message = message;
    }

    public DeltaAgentException(Throwable throwable) {
	this(UNDEFINED_ERROR, null, throwable);
    }

    public DeltaAgentException(int errorCode, Throwable throwable) {
	this(errorCode, null, throwable);
    }

    public DeltaAgentException(int errorCode, String message, Throwable throwable) {
	// The throwable must be non-null. getMessage returns the given message, which is null when
	// built through the Throwable-only or code-and-Throwable constructors.
	super(throwable.getMessage(), throwable);
	this.errorCode = errorCode;
	this.message = message;
    }

    public int getErrorCode() {
	return errorCode;
    }

    @Override
    public String getLocalizedMessage() {
	return message;
    }

    @Override
    public String getMessage() {
	return message;
    }

    Throwable cause = this;

}
