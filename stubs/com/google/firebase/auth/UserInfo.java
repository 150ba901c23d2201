// Plain stand-in for Firebase Auth's linked-provider entry.
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();
}
