// Plain stand-in of the Facebook SDK's CallbackManager: hands each activity result to the
// callback registered for its request code.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    // Stand-in's own: toResult turns a successful result's data into the callback's R.
    <R> void register(int requestCode, FacebookCallback<R> callback, Function<Intent, R> toResult);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                private final Map<Integer, BiConsumer<Integer, Intent>> handlers = new HashMap<>();

                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    BiConsumer<Integer, Intent> handler = handlers.get(requestCode);
                    if (handler == null) {
                        return false;
                    }
                    handler.accept(resultCode, data);
                    return true;
                }

                @Override
                public <R> void register(int requestCode, FacebookCallback<R> callback,
                                         Function<Intent, R> toResult) {
                    handlers.put(requestCode, (resultCode, data) -> {
                        // Any result other than RESULT_OK with data, errors included, goes to
                        // onCancel, so onError is never called, whereas the Facebook SDK reports
                        // failures through onError.
                        if (resultCode == Activity.RESULT_OK && data != null) {
                            callback.onSuccess(toResult.apply(data));
                        } else {
                            callback.onCancel();
                        }
                    });
                }
            };
        }
    }
}
