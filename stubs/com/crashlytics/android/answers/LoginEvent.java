// Stand-in for Answers' LoginEvent (com.crashlytics.android.answers.LoginEvent), which is not served.
package com.crashlytics.android.answers;

public class LoginEvent {
    boolean success;

    public LoginEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }
}
