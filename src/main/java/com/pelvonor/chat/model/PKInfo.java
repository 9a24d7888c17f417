package com.pelvonor.chat.model;

import java.io.Serializable;
import java.util.List;

/**
 * State of an anchor PK ("pk_info"): the two sides, the remaining PK / punishment time in seconds,
 * the result for this room ("1" won, "-1" lost, else draw) and the punishment text. status is the
 * stage: 1 = PK running, 2 = punishment, anything else = no PK.
 */
public class PKInfo implements Serializable {

    private int status;
    private InfoBean info1;
    private InfoBean info2;
    private int pk_time;
    private int punish_time;
    private String result;
    private String punish;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public InfoBean getInfo1() {
        return info1;
    }

    public void setInfo1(InfoBean info1) {
        this.info1 = info1;
    }

    public InfoBean getInfo2() {
        return info2;
    }

    public void setInfo2(InfoBean info2) {
        this.info2 = info2;
    }

    public int getPk_time() {
        return pk_time;
    }

    public void setPk_time(int pk_time) {
        this.pk_time = pk_time;
    }

    public int getPunish_time() {
        return punish_time;
    }

    public void setPunish_time(int punish_time) {
        this.punish_time = punish_time;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getPunish() {
        return punish;
    }

    public void setPunish(String punish) {
        this.punish = punish;
    }

    public PKStageEnum getPkStageEnum() {
        switch (status) {
            case 1:
                return PKStageEnum.PK;
            case 2:
                return PKStageEnum.PUNISH;
            default:
                return PKStageEnum.UNKNOWN;
        }
    }

    public enum PKStageEnum {
        UNKNOWN, PK, PUNISH
    }

    /**
     * One side of the PK: its anchor, score and the avatars of its top supporters.
     */
    public static class InfoBean implements Serializable {

        private UserBean user;
        private long score;
        private List<String> avatars;

        public UserBean getUser() {
            return user;
        }

        public void setUser(UserBean user) {
            this.user = user;
        }

        public long getScore() {
            return score;
        }

        public void setScore(long score) {
            this.score = score;
        }

        public List<String> getAvatars() {
            return avatars;
        }

        public void setAvatars(List<String> avatars) {
            this.avatars = avatars;
        }

        /**
         * The anchor: id is the room / user id, live_code the stream id.
         */
        public static class UserBean implements Serializable {

            private String id;
            private String live_code;
            private String nickname;
            private String avatar;

            public String getNickname() {
                return nickname;
            }

            public void setNickname(String nickname) {
                this.nickname = nickname;
            }

            public String getAvatar() {
                return avatar;
            }

            public void setAvatar(String avatar) {
                this.avatar = avatar;
            }

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }

            public String getLive_code() {
                return live_code;
            }

            public void setLive_code(String live_code) {
                this.live_code = live_code;
            }
        }
    }
}
