// Plain stand-in for Firebase Auth's settings of a sign-in link mail.
package com.google.firebase.auth;

public class ActionCodeSettings {
    String url;
    boolean handleCodeInApp;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ActionCodeSettings settings = new ActionCodeSettings();

        public Builder setUrl(String url) {
            settings.url = url;
            return this;
        }

        public Builder setHandleCodeInApp(boolean handle) {
            settings.handleCodeInApp = handle;
            return this;
        }

        public ActionCodeSettings build() {
            // Returns the builder's own object, so later setters still change it.
            return settings;
        }
    }
}
