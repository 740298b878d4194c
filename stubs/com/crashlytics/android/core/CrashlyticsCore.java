// Stand-in for Crashlytics' core kit (com.crashlytics.android.core.CrashlyticsCore), which is not served: keeps the user id only.
package com.crashlytics.android.core;

public class CrashlyticsCore {
    public String userIdentifier;

    public void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }
}
