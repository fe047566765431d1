/*
 * Download and install states, stored by name in the state column.
 */
package com.cyvitro.girlsecret.download;

public enum PackageState {    
    UNKNOW,
    INSTALL_DOWNLOADING,
    INSTALL_DOWNLOADING_PAUSED,
    INSTALL_DOWNLOAD_FAILED,
    INSTALL_WAIT;
}
