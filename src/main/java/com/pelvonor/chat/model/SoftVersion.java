package com.pelvonor.chat.model;

/**
 * The newest app version ("soft_version").
 */
public class SoftVersion {

    private SoftVersionBean soft_version;

    public SoftVersionBean getSoft_version() {
        return soft_version;
    }

    public void setSoft_version(SoftVersionBean soft_version) {
        this.soft_version = soft_version;
    }

    /**
     * number is the newest version code, support_number the lowest one still allowed (older
     * installs must update); filename is the apk, intro the release notes.
     */
    public static class SoftVersionBean {

        private int number;
        private int support_number;
        private String name;
        private String filename;
        private String intro;

        public int getNumber() {
            return number;
        }

        public void setNumber(int number) {
            this.number = number;
        }

        public int getSupport_number() {
            return support_number;
        }

        public void setSupport_number(int support_number) {
            this.support_number = support_number;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public String getIntro() {
            return intro;
        }

        public void setIntro(String intro) {
            this.intro = intro;
        }
    }
}
