package com.sellarel.android;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;

/**
 * A promise as React Native hands it to a module, keeping what the module settled it with.
 */
public final class JsPromise {
    public Object value;
    public ReadableMap error;
    public boolean resolved;
    public final Promise promise = new PromiseImpl(args -> {
        resolved = true;
        value = args[0];
    }, args -> error = (ReadableMap) args[0]);
}
