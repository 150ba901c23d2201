// Plain stand-in for Firebase Auth's user: one in-memory account of the FirebaseAuth stand-in.
package com.google.firebase.auth;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseUser {
    private final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    String email;
    String password;
    private String name;
    private Uri photo;
    final Map<String, String> providers = new LinkedHashMap<>(); // provider id -> token

    FirebaseUser() {
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return name;
    }

    public Uri getPhotoUrl() {
        return photo;
    }

    public boolean isAnonymous() {
        return providers.isEmpty();
    }

    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> list = new ArrayList<>();
        for (String id : providers.keySet()) list.add(() -> id);
        return list;
    }

    private FirebaseAuth auth() throws FirebaseAuthException {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseAuth.check(auth.users.contains(this), "ERROR_USER_NOT_FOUND", "This user has been deleted.");
        return auth;
    }

    /**
     * Nothing here requires a recent sign-in, unlike Firebase, where delete, updateEmail and
     * updatePassword fail with ERROR_REQUIRES_RECENT_LOGIN once the user's sign-in is old.
     */
    public Task<Void> delete() {
        return Tasks.call(() -> {
            FirebaseAuth auth = auth();
            auth.users.remove(this);
            auth.links.values().removeIf(user -> user == this);
            if (auth.getCurrentUser() == this) auth.setCurrent(null);
            return null;
        });
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return Tasks.call(() -> {
            FirebaseAuth auth = auth();
            String key = credential.provider + " " + credential.token;
            FirebaseUser owner = auth.links.get(key);
            FirebaseAuth.check(credential.token != null && !credential.token.isEmpty(), "ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed.");
            FirebaseAuth.check(owner == null || owner == this, "ERROR_CREDENTIAL_ALREADY_IN_USE", "This credential is already associated with a different user account.");
            FirebaseAuth.check(!providers.containsKey(credential.provider), "ERROR_PROVIDER_ALREADY_LINKED", "User has already been linked to the given provider.");
            providers.put(credential.provider, credential.token);
            auth.links.put(key, this);
            return () -> this;
        });
    }

    public Task<AuthResult> unlink(String provider) {
        return Tasks.call(() -> {
            FirebaseAuth auth = auth();
            FirebaseAuth.check(providers.containsKey(provider), "ERROR_NO_SUCH_PROVIDER", "User was not linked to an account with the given provider.");
            auth.links.remove(provider + " " + providers.remove(provider));
            return () -> this;
        });
    }

    public Task<Void> sendEmailVerification() {
        return Tasks.call(() -> {
            FirebaseAuth auth = auth();
            auth.checkEmail(email, this);
            auth.mail(email, "verifyEmail");
            return null;
        });
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        return Tasks.call(() -> {
            FirebaseAuth.check(auth().account(credential.token, credential.password) == this, "ERROR_USER_MISMATCH", "The credential does not correspond to the signed-in user.");
            return null;
        });
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        return Tasks.call(() -> {
            auth();
            // Both fields are overwritten, so a field left unset on the builder becomes null,
            // unlike Firebase, which keeps the old value of any field not set.
            name = request.name;
            photo = request.photo;
            return null;
        });
    }

    public Task<Void> updateEmail(String newEmail) {
        return Tasks.call(() -> {
            auth().checkEmail(newEmail, this);
            email = newEmail;
            if (providers.containsKey("password")) providers.put("password", newEmail);
            return null;
        });
    }

    public Task<Void> updatePassword(String newPassword) {
        return Tasks.call(() -> {
            auth();
            FirebaseAuth.checkPassword(newPassword);
            password = newPassword;
            return null;
        });
    }
}
