package com.intel.crashtoolserver.bean;

/**
 * Answer of the CrashTool server to a REST push, read from its JSON body; the HTTP status is set
 * by the client from the response.
 */
public class CtAnswer {

    private boolean success;
    private String message;
    /**
     * Not taken from the JSON body; it is 0 until setHttpStatus is called.
     */
    private int httpStatus;

    /**
     * No-argument constructor for building the answer from the response body.
     */
    public CtAnswer() {
    }

    public CtAnswer(boolean success, String message, int httpStatus) {
        this.success = success;
        this.message = message;
        this.httpStatus = httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    @Override
    public String toString() {
        return "CtAnswer [success=" + success + ", message=" + message + ", httpStatus=" + httpStatus + "]";
    }
}
