/*
 * Resource kinds; ThreadManager queues their tasks as api, raw, image, unknow.
 */
package com.cyvitro.girlsecret.cache;

public enum ResType {
    api,
    image,
    raw,
    unknow
}
