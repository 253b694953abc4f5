package com.zoho.delta.agent;

/**
 * Represents exceptions that can occur in DeltaAgent operations.
 * This class extends {@link RuntimeException} and includes specific error codes
 * related to certificate and patch operations.
 */
public class DeltaAgentException extends RuntimeException {
    /**
     * Changing this value breaks deserialization of instances serialized with the old one.
     */
    private static final long serialVersionUID = 78097555L;

    /**
     * Constants defining error codes for DeltaAgent exceptions.
     */
    public static final int VALID_CERTIFICATE_NOT_AVAILABLE_IN_KEYSTORE = 10001,
            FILENAME_EXTENSION_MISMATCH = 10002,
            PATCH_DOWNLOAD_RETRY_COUNT_EXCEED = 10003,
            UNABLE_TO_GENERATE_CHECKSUM = 10004,
            CHECKSUM_VALIDATION_FAILED = 10005,
            PATCH_INTEGRITY_VALIDATION_FAILED = 10006,
            NO_ENTRY_FOUND_FOR_FILENAME = 10007,
            INITIALIZATION_ERROR = 10008,
            UNKNOWN_MODE= 10009,
            DELTA_AGENT_ALREADY_INITIALIZED = 10010,
            UNDEFINED_ERROR = -1;

    private final int errorCode;
    private final String message;

    /**
     * Constructs a new DeltaAgentException with the specified error code and message.
     *
     * @param errorCode the error code for this exception.
     * @param message   the detailed message for this exception.
     */
    public DeltaAgentException(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    /**
     * Constructs a new DeltaAgentException with an undefined error code and the given throwable.
     *
     * @param throwable the cause of this exception.
     */
    public DeltaAgentException(Throwable throwable) {
        this(UNDEFINED_ERROR, throwable.getMessage(), throwable);
    }

    /**
     * Constructs a new DeltaAgentException with the specified error code and the given throwable.
     *
     * @param errorCode the error code for this exception.
     * @param throwable the cause of this exception.
     */
    public DeltaAgentException(int errorCode, Throwable throwable) {
        this(errorCode, throwable.getMessage(), throwable);
    }

    /**
     * Constructs a new DeltaAgentException with the specified error code, message, and throwable cause.
     *
     * @param errorCode the error code for this exception.
     * @param message   the detailed message for this exception.
     * @param throwable the cause of this exception.
     */
    public DeltaAgentException(int errorCode, String message, Throwable throwable) {
        // The cause must not be null; getMessage is called on it before anything else.
        super(throwable.getMessage(), throwable);
        this.errorCode = errorCode;
        this.message = message;
    }

    /**
     * Returns the error code associated with this exception.
     *
     * @return the error code.
     */
    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * Returns the localized message describing this exception.
     *
     * @return the localized message.
     */
    @Override
    public String getLocalizedMessage() {
        // Returns the stored message, not the cause's message passed to the superclass, so it can
        // be null.
        return this.message;
    }

    /**
     * Returns the message describing this exception.
     *
     * @return the message.
     */
    @Override
    public String getMessage() {
        return this.message;
    }

    /**
     * Any instance field declared here is separate from the cause held by Throwable.
     */
    Throwable cause = this;
}
