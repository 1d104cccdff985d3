/*
 * Stand-in for the Google+ API (com.google.android.gms:play-services-plus, which the registry refuses): a
 * sign-in service isn't rebuilt. Its client connects without Google Play services when the device has a
 * Google account (AccountManager, type "com.google"), and the signed-in person is that account.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

    public static final Api.ClientKey<PlusClient> CLIENT_KEY = new Api.ClientKey<>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Plus.API",
            new Api.AbstractClientBuilder<PlusClient, Api.ApiOptions.NoOptions>() {
                @Override
                public PlusClient buildClient(Context context, Looper looper, ClientSettings settings,
                                              Api.ApiOptions.NoOptions options,
                                              GoogleApiClient.ConnectionCallbacks callbacks,
                                              GoogleApiClient.OnConnectionFailedListener listener) {
                    // Client settings, options and the failure listener are ignored; only the
                    // connection callbacks are kept.
                    return new PlusClient(context, looper, callbacks);
                }
            }, CLIENT_KEY);

    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    public static final People PeopleApi = new People();

    public static final Account AccountApi = new Account();

    public static final class People {
        public Person getCurrentPerson(GoogleApiClient client) {
            android.accounts.Account account = client.getClient(CLIENT_KEY).account;
            // Only the account's name is known here; no profile is fetched.
            return account == null ? null : new Person(account.name);
        }
    }

    public static final class Account {
        public String getAccountName(GoogleApiClient client) {
            android.accounts.Account account = client.getClient(CLIENT_KEY).account;
            return account == null ? null : account.name;
        }
    }
}
