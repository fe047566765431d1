/*
 * Unchecked error carrying a numeric code, a short err string and the raw response text alongside
 * its message. CacheException can wrap it to copy these fields.
 */
package com.cyvitro.girlsecret.cache.exception;

public class CacheError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The codes form two groups: negative values from -4 to -1, and 1001 to 1004.
     */
    public static final int ERROR_CODE_UNKNOWN_ERROR = -4;
    public static final int ERROR_CODE_NOT_NETWORK = -3;
    public static final int ERROR_CODE_UNABLE_PARSE_RESPONSE = -2;
    public static final int ERROR_CODE_ILLEGAL_RESPONSE = -1;
    public static final int ERROR_CODE_SYSTEM_ERROR = 1001;
    public static final int ERROR_CODE_ILLEGAL_PARAMETER = 1002;
    public static final int ERROR_CODE_AUTH_FAILED = 1003;
    public static final int ERROR_CODE_NOT_EXIST_API = 1004;

    private int errorCode;
    private String err;
    private String orgResponse;

    /**
     * The message-only constructors leave errorCode at 0 and err and orgResponse null.
     */
    public CacheError() {
        super();
    }

    public CacheError(String errorMessage) {
        super(errorMessage);
    }

    public CacheError(int errorCode, String err, String message, String orgResponse) {
        super(message);
        this.errorCode = errorCode;
        this.err = err;
        this.orgResponse = orgResponse;
    }

    public String getOrgResponse() {
        return orgResponse;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErr() {
        return err;
    }

    @Override
    public String toString() {
        // err is not included in the text.
        return "errorCode:" + errorCode + "\nerrorMessage:" + getMessage() + "\norgResponse:"
                + orgResponse;
    }
}
