// Plain stand-in for Firebase Auth's profile change.
package com.google.firebase.auth;

import android.net.Uri;

public class UserProfileChangeRequest {
    String name;
    Uri photo;

    public static class Builder {
        private final UserProfileChangeRequest request = new UserProfileChangeRequest();

        public Builder setDisplayName(String name) {
            request.name = name;
            return this;
        }

        public Builder setPhotoUri(Uri photo) {
            request.photo = photo;
            return this;
        }

        /**
         * Each build returns the same request, so later setter calls change it; Firebase builds a
         * new one.
         */
        public UserProfileChangeRequest build() {
            return request;
        }
    }
}
