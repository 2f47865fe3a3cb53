// Stand-in for Google sign-in on the device (play-services-auth), which is not served here.
// GoogleAccountCredential asks it for an OAuth token of the chosen account: the token is made from
// the account's name, and the Drive stand-in takes any bearer token. No account means no token.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /** As on the device, a null or empty account name is refused with IllegalArgumentException. */
    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        Account account = new Account(accountName, "com.google");
        return "standin." + account.name;
    }

    /** Tokens are not cached, so there is nothing to clear. */
    public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
    }
}
