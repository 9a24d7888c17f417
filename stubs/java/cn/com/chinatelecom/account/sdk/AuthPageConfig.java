/* Stand-in for China Telecom account SDK (not served): auth-page layout settings, accepted and ignored (no auth page is shown). */
package cn.com.chinatelecom.account.sdk;

public class AuthPageConfig {
    public static class Builder {
        public Builder setAuthActivityLayoutId(int layoutId) {
            return this;
        }

        public Builder setAuthActivityViewIds(int navGoBack, int phone, int brand, int loginButton, int loading,
                                              int loginText, int otherLogin, int privacyCheckbox, int privacyText) {
            return this;
        }

        public Builder setPrivacyDialogLayoutId(int layoutId) {
            return this;
        }

        public Builder setPrivacyDialogViewIds(int link, int cancel, int confirm) {
            return this;
        }

        public Builder setWebviewActivityLayoutId(int layoutId) {
            return this;
        }

        public Builder setWebviewActivityViewIds(int goBack, int progressBar, int webView) {
            return this;
        }

        public AuthPageConfig build() {
            return new AuthPageConfig();
        }
    }
}
