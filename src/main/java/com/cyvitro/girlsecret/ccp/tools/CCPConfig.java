package com.cyvitro.girlsecret.ccp.tools;

/**
 * Address of the CCP REST server that CcpDaemonService hands to the SDK when it creates the
 * Device. The first commit does not carry the real values; these point at the SDK stand-in.
 */
public class CCPConfig {
    /**
     * Public and not final, so these can be reassigned before the Device is created.
     */
    public static String REST_SERVER_ADDRESS = "127.0.0.1";
    public static String REST_SERVER_PORT = "8080";
}
