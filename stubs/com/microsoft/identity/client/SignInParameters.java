/* Stand-in for MSAL's SignInParameters and its builder. */
package com.microsoft.identity.client;

import android.app.Activity;

public final class SignInParameters {
    final Activity activity;
    final String loginHint;
    final String scope;
    final Prompt prompt;
    final AuthenticationCallback callback;

    private SignInParameters(SignInParametersBuilder builder) {
        activity = builder.activity;
        loginHint = builder.loginHint;
        scope = builder.scope;
        prompt = builder.prompt;
        callback = builder.callback;
    }

    public static SignInParametersBuilder builder() {
        return new SignInParametersBuilder();
    }

    public static final class SignInParametersBuilder {
        private Activity activity;
        private String loginHint;
        private String scope;
        private Prompt prompt;
        private AuthenticationCallback callback;

        public SignInParametersBuilder withActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public SignInParametersBuilder withLoginHint(String loginHint) {
            this.loginHint = loginHint;
            return this;
        }

        public SignInParametersBuilder withScope(String scope) {
            this.scope = scope;
            return this;
        }

        public SignInParametersBuilder withPrompt(Prompt prompt) {
            this.prompt = prompt;
            return this;
        }

        public SignInParametersBuilder withCallback(AuthenticationCallback callback) {
            this.callback = callback;
            return this;
        }

        public SignInParameters build() {
            return new SignInParameters(this);
        }
    }
}
