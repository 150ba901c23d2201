// Plain stand-in for Firebase Auth: accounts, provider links and the mails it would send, kept in
// memory. Every answer is a Task run on the main thread.
package com.google.firebase.auth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    final List<FirebaseUser> users = new ArrayList<>();
    final Map<String, FirebaseUser> links = new HashMap<>(); // "provider token" -> account
    private final Map<String, String> signInCodes = new HashMap<>(); // one-time code -> email
    private final List<String[]> outbox = new ArrayList<>(); // {to, link}
    private final List<AuthStateListener> listeners = new ArrayList<>();
    /**
     * Held only in memory, so the signed-in user is lost on restart, while Firebase Auth keeps it
     * across restarts.
     */
    private FirebaseUser current;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The link in the last mail sent to email, or null. */
    public static String lastMailLink(String email) {
        // Not in Firebase Auth: reads back the newest link kept for an address, matched without
        // case.
        for (int i = INSTANCE.outbox.size() - 1; i >= 0; i--) {
            String[] mail = INSTANCE.outbox.get(i);
            if (mail[0].equalsIgnoreCase(email)) return mail[1];
        }
        return null;
    }

    static void check(boolean ok, String code, String msg) throws FirebaseAuthException {
        if (!ok) throw new FirebaseAuthException(code, msg);
    }

    public FirebaseUser getCurrentUser() {
        return current;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        notify(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void notify(AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAuthStateChanged(this));
    }

    void setCurrent(FirebaseUser user) {
        current = user;
        for (AuthStateListener listener : listeners) notify(listener);
    }

    public void signOut() {
        setCurrent(null);
    }

    private AuthResult signIn(FirebaseUser user) {
        setCurrent(user);
        return () -> user;
    }

    private FirebaseUser add(String email) {
        FirebaseUser user = new FirebaseUser();
        if (email != null) {
            user.email = email;
            user.providers.put("password", email);
        }
        users.add(user);
        return user;
    }

    FirebaseUser find(String email) {
        for (FirebaseUser user : users) {
            if (user.email != null && user.email.equalsIgnoreCase(email)) return user;
        }
        return null;
    }

    void checkEmail(String email, FirebaseUser self) throws FirebaseAuthException {
        check(email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), "ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        FirebaseUser owner = find(email);
        check(owner == null || owner == self, "ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
    }

    static void checkPassword(String password) throws FirebaseAuthException {
        check(password != null && password.length() >= 6, "ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more.");
    }

    FirebaseUser account(String email, String password) throws FirebaseAuthException {
        FirebaseUser user = find(email);
        check(user != null, "ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
        check(password != null && password.equals(user.password), "ERROR_WRONG_PASSWORD", "The password is invalid.");
        return user;
    }

    String mail(String to, String mode) {
        String code = UUID.randomUUID().toString();
        // No mail is sent; the link with its code is only kept in the in-memory outbox.
        outbox.add(new String[] {to, "https://auth.example/__/auth/action?mode=" + mode + "&oobCode=" + code});
        return code;
    }

    public Task<AuthResult> signInAnonymously() {
        // Always adds a new account; Firebase Auth returns the current anonymous user if one is
        // signed in.
        return Tasks.call(() -> signIn(add(null)));
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return Tasks.call(() -> {
            checkEmail(email, null);
            checkPassword(password);
            FirebaseUser user = add(email);
            user.password = password;
            return signIn(user);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return Tasks.call(() -> signIn(account(email, password)));
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        return Tasks.call(() -> {
            check(find(email) != null, "ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
            mail(email, "resetPassword");
            return null;
        });
    }

    public Task<Void> sendSignInLinkToEmail(String email, ActionCodeSettings settings) {
        return Tasks.call(() -> {
            check(settings.handleCodeInApp, "ERROR_ARGUMENT_ERROR", "handleCodeInApp must be true.");
            check(settings.url != null, "ERROR_MISSING_CONTINUE_URI", "A continue URL must be provided.");
            checkEmail(email, find(email));
            signInCodes.put(mail(email, "signIn&continueUrl=" + Uri.encode(settings.url)), email);
            return null;
        });
    }

    public boolean isSignInWithEmailLink(String link) {
        return link != null && link.contains("mode=signIn") && link.contains("oobCode=");
    }

    public Task<AuthResult> signInWithEmailLink(String email, String link) {
        return Tasks.call(() -> {
            String code = isSignInWithEmailLink(link) ? Uri.parse(link).getQueryParameter("oobCode") : null;
            String to = signInCodes.get(code);
            check(to != null, "ERROR_INVALID_ACTION_CODE", "The action code is invalid, expired or already used.");
            check(to.equalsIgnoreCase(email), "ERROR_INVALID_EMAIL", "The email does not match the sign-in email address.");
            // Codes are spent once but never expire, unlike Firebase's action codes.
            signInCodes.remove(code);
            FirebaseUser user = find(email);
            return signIn(user != null ? user : add(email));
        });
    }
}
