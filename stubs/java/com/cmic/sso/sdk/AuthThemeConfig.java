/* Stand-in for China Mobile quick-login SDK (not served): auth-page theme; the settings are accepted and ignored (no auth page is shown). */
package com.cmic.sso.sdk;

public class AuthThemeConfig {
    public static class Builder {
        public Builder setAuthNavTransparent(boolean transparent) {
            return this;
        }

        public Builder setNavColor(int color) {
            return this;
        }

        public Builder setNavText(String text) {
            return this;
        }

        public Builder setNavTextColor(int color) {
            return this;
        }

        public Builder setNavReturnImgPath(String path) {
            return this;
        }

        public Builder setLogoImgPath(String path) {
            return this;
        }

        public Builder setLogoWidthDip(int width) {
            return this;
        }

        public Builder setLogoHeightDip(int height) {
            return this;
        }

        public Builder setLogoHidden(boolean hidden) {
            return this;
        }

        public Builder setNumberColor(int color) {
            return this;
        }

        public Builder setNumberSize(int size) {
            return this;
        }

        public Builder setSwitchAccTextColor(int color) {
            return this;
        }

        public Builder setSwitchAccHidden(boolean hidden) {
            return this;
        }

        public Builder setLogBtnText(String text) {
            return this;
        }

        public Builder setLogBtnTextColor(int color) {
            return this;
        }

        public Builder setLogBtnImgPath(String path) {
            return this;
        }

        public Builder setAuthBGImgPath(String path) {
            return this;
        }

        public Builder setClauseOne(String name, String url) {
            return this;
        }

        public Builder setClauseTwo(String name, String url) {
            return this;
        }

        public Builder setClauseColor(int baseColor, int clauseColor) {
            return this;
        }

        public Builder setUncheckedImgPath(String path) {
            return this;
        }

        public Builder setCheckedImgPath(String path) {
            return this;
        }

        public Builder setSloganTextColor(int color) {
            return this;
        }

        public Builder setLogoOffsetY(int offsetY) {
            return this;
        }

        public Builder setNumFieldOffsetY(int offsetY) {
            return this;
        }

        public Builder setSloganOffsetY(int offsetY) {
            return this;
        }

        public Builder setLogBtnOffsetY(int offsetY) {
            return this;
        }

        public Builder setSwitchOffsetY(int offsetY) {
            return this;
        }

        public Builder setPrivacyOffsetY_B(int offsetY) {
            return this;
        }

        public Builder setSmsLogBtnText(String text) {
            return this;
        }

        public Builder setSmsLogBtnImgPath(String path) {
            return this;
        }

        public Builder setSmsLogBtnTextColor(int color) {
            return this;
        }

        public Builder setSmsNavText(String text) {
            return this;
        }

        public Builder setSmsCodeImgPath(String path) {
            return this;
        }

        public Builder setSmsCodeBtnTextColor(int color) {
            return this;
        }

        public Builder setSmsNavTransparent(boolean transparent) {
            return this;
        }

        public Builder setPrivacyState(boolean checked) {
            return this;
        }

        public AuthThemeConfig build() {
            return new AuthThemeConfig();
        }
    }
}
