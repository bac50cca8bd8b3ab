/*
 * Keeps the app's current User in memory and mirrors it as JSON from UserJson in private
 * SharedPreferences under the key current_user. The user is read once when the singleton is built.
 * After that every mutator changes the in-memory user and calls saveCurrentUser, which rewrites
 * the whole JSON with a synchronous commit. Most operations do nothing when there is no current
 * user.
 */
package com.taldera.sdk.data.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.data.encryption.GroupSecretManager;
import com.taldera.sdk.logs.Logger;

import java.util.Date;

import org.json.JSONObject;

/**
 * A process-wide singleton with no locking. Its constructor reads the stored user, so
 * TaldeRa.getContext() must already return a Context when getInstance is first called.
 */
public final class UserDataStore {
    private User currentUser;

    /**
     * The holder class is loaded on the first getInstance call, so the constructor and its read of
     * storage run then, once, under class initialization.
     */
    private static class InstanceHolder {
        private static final UserDataStore INSTANCE = new UserDataStore();
    }

    private UserDataStore() {
        loadCurrentUser();
    }

    private void loadCurrentUser() {
        SharedPreferences sharedPrefs = TaldeRa.getContext()
                .getSharedPreferences("com.taldera.taldera", Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            final String encoded = sharedPrefs.getString("current_user", null);
            if (encoded != null) {
                try {
                    JSONObject userJson = new JSONObject(encoded);
                    // UserJson.fromJson logs its own failures and returns a partly filled user, so
                    // this catch only sees errors such as malformed JSON text, which leave
                    // currentUser null.
                    currentUser = UserJson.fromJson(userJson);
                } catch (Exception e) {
                    Logger.w(e);
                }
            }
        }
    }

    public static UserDataStore getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void addGroupGID(final long gid) {
        if (null != currentUser) {
            currentUser.addGroupGID(gid);
            saveCurrentUser();
        }
    }

    public void addMulticastGroupGID(final long gid) {
        // The token check comes before the null check, so without the token this throws even when
        // there is no user.
        if (!TaldeRa.hasSuperToken()) {
            throw new UnsupportedOperationException("Function requires SDK super token");
        }
        if (null != currentUser) {
            currentUser.addMulticastGroupGID(gid);
            saveCurrentUser();
        }
    }

    public void deleteCurrentUser() {
        // Clears both memory and storage, unlike setCurrentUser(null), which leaves the stored
        // JSON to be loaded again the next time the process builds the store.
        currentUser = null;

        final SharedPreferences sharedPrefs = TaldeRa.getContext()
                .getSharedPreferences("com.taldera.taldera", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.remove("current_user");
            editor.commit();
        }
    }

    public void deleteGroupGID(final long gid) {
        if (null != currentUser) {
            currentUser.deleteGroupGID(gid);
            saveCurrentUser();
        }
        // The group secret is deleted even when there is no current user to update.
        GroupSecretManager.getInstance().deleteGroupSecret(TaldeRa.getContext(), gid);
    }

    public void deleteMulticastGroupGID(final long gid) {
        if (null != currentUser) {
            currentUser.deleteMulticastGroupGID(gid);
            saveCurrentUser();
        }
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public boolean hasGroupGID(final long gid) {
        boolean hasIt = false;
        if (null != currentUser) {
            hasIt = currentUser.hasGroupGID(gid);
        }
        return hasIt;
    }

    public boolean hasMulticastGroupGID(final long gid) {
        boolean hasIt = false;
        if (null != currentUser) {
            hasIt = currentUser.hasMulticastGroupGID(gid);
        }
        return hasIt;
    }

    public boolean hasValidUser() {
        boolean isValid = false;
        // A gid of 0 counts as no user; that is the gid fromJson leaves when the stored JSON was
        // null or lacked its gid key.
        if (null != currentUser && currentUser.getGID() != 0) {
            isValid = true;
        }
        return isValid;
    }

    public boolean isCurrentUserGid(final long gid) {
        return null != currentUser && currentUser.getGID() == gid;
    }

    public boolean isMyGID(final long gid) {
        return null != currentUser && currentUser.getGID() == gid;
    }

    /** Sets the name and gid of the current user, creating the user if there is none,
     * and saves it.
     *
     * @param name The user's name
     * @param destAddr The user's gid
     */
    public User registerUser(final String name, final long destAddr) {
        // An existing user keeps its groups, location and last connected time; only name and gid
        // change, and the last connected time is not refreshed here.
        User user = getCurrentUser();
        if (null == user) {
            user = User.createUser(name, destAddr);
        } else {
            user.setName(name);
            user.setGID(destAddr);
        }
        setCurrentUser(user);
        return user;
    }

    public void saveCurrentUser() {
        if (currentUser == null) {
            return;
        }
        SharedPreferences sharedPrefs = TaldeRa.getContext()
                .getSharedPreferences("com.taldera.taldera", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // commit writes synchronously on the calling thread, so each mutator waits for the
            // write to finish.
            editor.putString("current_user", UserJson.toJson(currentUser).toString());
            editor.commit();
        }
    }

    /**
     * Replaces the current user and saves it if it is not null.
     *
     * @param user The new user to make current
     */
    public void setCurrentUser(final User user) {
        currentUser = user;
        if (currentUser != null) {
            saveCurrentUser();
        }
    }

    public void updateLastConnectedTime() {
        if (currentUser != null) {
            currentUser.setLastConnectedTime(new Date());
            saveCurrentUser();
        }
    }

    public void updateLastLocation(final double latitude, final double longitude, final float accuracy, final long locationTimestamp) {
        if (null != currentUser) {
            currentUser.updateLocation(latitude, longitude, accuracy, locationTimestamp);
            saveCurrentUser();
        }
    }
}
