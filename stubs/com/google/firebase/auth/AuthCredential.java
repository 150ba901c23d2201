// Plain stand-in for Firebase Auth's credential: a provider id with its token (or email and password).
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String token;
    final String password;

    AuthCredential(String provider, String token, String password) {
        this.provider = provider;
        this.token = token;
        this.password = password;
    }
}
