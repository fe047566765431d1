/*
 * Wraps errors in an exception that carries an integer code and a display message.
 * createFromVolleyError maps the Volley error subclass to an ErrorCode constant and chooses a
 * string resource. Only no-connection and timeout get their own text; every other case keeps the
 * generic link-error text. It logs the raw message, builds the exception through the two-argument
 * constructor and stores the original VolleyError in the public error field.
 */
package com.cyvitro.girlsecret.exception;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.cyvitro.girlsecret.R;
import com.cyvitro.girlsecret.utils.LogCat;
import com.cyvitro.girlsecret.utils.ResUtil;

/**
 * <p>
 * 自定义异常
 * </p>
 */
public class DescribableException extends Exception
{
    private static final long serialVersionUID = -7427897454872730424L;

    /**
     * createFromVolleyError never assigns codes 7 and 8; they can only reach an instance through
     * the constructors.
     */
    public static interface ErrorCode
    {
        int unknownError = 0;
        int noConnection = 1;
        int networkError = 2;
        int authFailureError = 3;
        int timeoutError = 4;
        int parseError = 5;
        int serverError = 6;
        int sessionOutOfDate = 7;
        int sessionSignatureFailed = 8;
    }

    public int code;
    public String errMessage;
    public VolleyError error;

    public static DescribableException createFromVolleyError(VolleyError error)
    {
    	int code = ErrorCode.unknownError;
		int emResId = R.string.link_error;
        // NoConnectionError is tested before NetworkError because in Volley it extends
        // NetworkError. Swapping the two branches would report a lost connection as networkError
        // with the generic message.
        if (error instanceof NoConnectionError)
        {
            code = ErrorCode.noConnection;
            emResId = R.string.no_connection;
        }
        else if (error instanceof NetworkError)
        {
            code = ErrorCode.networkError;
        }
        else if (error instanceof ServerError)
        {
            code = ErrorCode.serverError;
        }
        else if (error instanceof TimeoutError)
        {
            code = ErrorCode.timeoutError;
            emResId = R.string.timeout;
        }
        else if (error instanceof ParseError)
        {
            code = ErrorCode.parseError;
        }
        else if (error instanceof AuthFailureError)
        {
            code = ErrorCode.authFailureError;
        }
        LogCat.e("volley error raw message : ", error.getMessage());
        DescribableException ex = new DescribableException(code, ResUtil.getString(emResId));
        ex.error = error;
        return ex;
    }

    public DescribableException(int code, String message)
    {
        this(code, message, null);
    }

    public DescribableException(int code, String message, Throwable tr)
    {
        // tr is null when the two-argument constructor is used. errMessage holds the same text as
        // getMessage() so callers can read it as a field.
        super(message, tr);
        this.code = code;
        this.errMessage = message;
    }
    
    
}
