/*
 * Checked exception holding the same code, err, message and raw-response fields as CacheError. It
 * is built either directly or by copying a CacheError.
 */
package com.cyvitro.girlsecret.cache.exception;

import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.SecretApplication;

public class CacheException extends Exception {

    private static final long serialVersionUID = 1L;

    private int errorCode;
    private String errorMessage;
    private String orgResponse;
    private String err;

    public CacheException(int errorCode, String errorMessage, String orgResponse) {
        super(errorMessage);
        this.errorCode = errorCode;
        // Only for ERROR_CODE_NOT_NETWORK is the stored errorMessage swapped for the localized
        // network_error string. getMessage still returns the argument passed to super.
        if (errorCode == CacheError.ERROR_CODE_NOT_NETWORK) {
            this.errorMessage = SecretApplication.getInstance().getString(R.string.network_error);
        } else {
            this.errorMessage = errorMessage;
        }
        this.orgResponse = orgResponse;
    }

    /**
     * Copies every field of the error, so here errorMessage and getMessage are the same; err stays
     * null in the other constructor.
     */
    public CacheException(CacheError error) {
        super(error.getMessage());
        this.errorCode = error.getErrorCode();
        this.err = error.getErr();
        this.errorMessage = error.getMessage();
        this.orgResponse = error.getOrgResponse();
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

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        // Prints getMessage, so for a -3 code it shows the original text, not the localized one.
        return "errorCode:" + errorCode + "\nerrorMessage:" + getMessage() + "\norgResponse:"
                + orgResponse;
    }
}
