/*
 * Request methods a RequestInfo can use; GET is its default.
 */
package com.cyvitro.girlsecret.cache;

public enum ResMethod {
    get,
    post
}
