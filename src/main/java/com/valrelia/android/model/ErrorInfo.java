package com.valrelia.android.model;

/**
 * Information of a error. Contain code and message.
 */
public class ErrorInfo {

    /**
     * Error record with id, message and status, fixed at construction and not validated, so
     * message may be null.
     */
    public ErrorInfo(int id, String message, int status) {
        this.id = id;
        this.message = message;
        this.status = status;
    }

    private String message;
    private int status;
    private int id;

    /**
     * Get error message.
     * 
     * @return Message.
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * Get status code.
     * 
     * @return Status code.
     */
    public int getStatus() {
        return this.status;
    }

    /**
     * Get id of error.
     * 
     * @return Error id.
     */
    public int getId() {
        return id;
    }
}
