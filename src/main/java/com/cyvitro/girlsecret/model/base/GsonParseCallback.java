/*
 * Package-private hooks that receive a parsed single-item or list response.
 */
package com.cyvitro.girlsecret.model.base;

interface GsonParseCallback {
    <T> void afterGsonParseCallback(Item<T> reponse);

    <T> void afterGsonParseListCallback(ItemList<T> reponse);
}
