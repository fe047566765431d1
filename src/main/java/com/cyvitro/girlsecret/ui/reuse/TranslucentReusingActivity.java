/*
 * Subclass of ReusingActivity that adds no members or behaviour of its own.
 */
package com.cyvitro.girlsecret.ui.reuse;

public class TranslucentReusingActivity extends ReusingActivity {
}
