/* Stand-in for China Mobile quick-login SDK (not served): auth-page theme; the settings are accepted and ignored (no auth page is shown). */
package com.cmic.sso.sdk;

public class AuthThemeConfig {
    public static class Builder {
        public Builder setAuthNavTransparent(boolean v0) {
            return this;
        }

        public Builder setNavColor(int v0) {
            return this;
        }

        public Builder setNavText(String v0) {
            return this;
        }

        public Builder setNavTextColor(int v0) {
            return this;
        }

        public Builder setNavReturnImgPath(String v0) {
            return this;
        }

        public Builder setLogoImgPath(String v0) {
            return this;
        }

        public Builder setLogoWidthDip(int v0) {
            return this;
        }

        public Builder setLogoHeightDip(int v0) {
            return this;
        }

        public Builder setLogoHidden(boolean v0) {
            return this;
        }

        public Builder setNumberColor(int v0) {
            return this;
        }

        public Builder setNumberSize(int v0) {
            return this;
        }

        public Builder setSwitchAccTextColor(int v0) {
            return this;
        }

        public Builder setSwitchAccHidden(boolean v0) {
            return this;
        }

        public Builder setLogBtnText(String v0) {
            return this;
        }

        public Builder setLogBtnTextColor(int v0) {
            return this;
        }

        public Builder setLogBtnImgPath(String v0) {
            return this;
        }

        public Builder setAuthBGImgPath(String v0) {
            return this;
        }

        public Builder setClauseOne(String v0, String v1) {
            return this;
        }

        public Builder setClauseTwo(String v0, String v1) {
            return this;
        }

        public Builder setClauseColor(int v0, int v1) {
            return this;
        }

        public Builder setUncheckedImgPath(String v0) {
            return this;
        }

        public Builder setCheckedImgPath(String v0) {
            return this;
        }

        public Builder setSloganTextColor(int v0) {
            return this;
        }

        public Builder setLogoOffsetY(int v0) {
            return this;
        }

        public Builder setNumFieldOffsetY(int v0) {
            return this;
        }

        public Builder setSloganOffsetY(int v0) {
            return this;
        }

        public Builder setLogBtnOffsetY(int v0) {
            return this;
        }

        public Builder setSwitchOffsetY(int v0) {
            return this;
        }

        public Builder setPrivacyOffsetY_B(int v0) {
            return this;
        }

        public Builder setSmsLogBtnText(String v0) {
            return this;
        }

        public Builder setSmsLogBtnImgPath(String v0) {
            return this;
        }

        public Builder setSmsLogBtnTextColor(int v0) {
            return this;
        }

        public Builder setSmsNavText(String v0) {
            return this;
        }

        public Builder setSmsCodeImgPath(String v0) {
            return this;
        }

        public Builder setSmsCodeBtnTextColor(int v0) {
            return this;
        }

        public Builder setSmsNavTransparent(boolean v0) {
            return this;
        }

        public Builder setPrivacyState(boolean v0) {
            return this;
        }

        public AuthThemeConfig build() {
            return new AuthThemeConfig();
        }
    }
}
