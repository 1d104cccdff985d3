/*
 * Stand-in for Google Sign-In's on-device fallback module (not served by the registry), which the served
 * play-services-auth client uses where Google Play services is missing, as here: with it present the client
 * builds its fallback sign-in intent (for its own SignInHubActivity) and signs out locally, without asking
 * Google's sign-in service, which can't run here. The library reads only these two fields.
 */
package com.google.android.gms.dynamite.descriptors.com.google.android.gms.auth.api.fallback;

public class ModuleDescriptor {
    public static final String MODULE_ID = "com.google.android.gms.auth.api.fallback";
    public static final int MODULE_VERSION = 1;
}
