/*
 * Holds the user's cars as a list of LimoBean entries. A bean can be turned into a RoomDriveCar,
 * which is the type the room code works with. Beans compare by id alone.
 */
package com.pelvonor.chat.model;

import java.util.List;

public class MyCar {

    private List<LimoBean> limo;

    public List<LimoBean> getLimo() {
        return limo;
    }

    public void setLimo(List<LimoBean> limo) {
        this.limo = limo;
    }

    public static class LimoBean {

        private String id;
        private String name;
        private String image;
        private String animation_android;
        private String sound;
        private long animation_android_time;
        private String sound_time;
        private String end_at;
        private String is_default;

        /**
         * Builds a new RoomDriveCar and copies seven fields: id, name, image, animation, sound,
         * animation time and sound time. end_at and is_default are not carried over, and the
         * target's other fields (price, rest, owner data and so on) keep their defaults of null or
         * 0.
         */
        public RoomDriveCar toRoomDriveCar() {
            RoomDriveCar roomDriveCar = new RoomDriveCar();
            roomDriveCar.setId(id);
            roomDriveCar.setName(name);
            roomDriveCar.setImage(image);
            roomDriveCar.setAnimation_android(animation_android);
            roomDriveCar.setSound(sound);
            roomDriveCar.setAnimation_android_time(animation_android_time);
            roomDriveCar.setSound_time(sound_time);
            return roomDriveCar;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getAnimation_android() {
            return animation_android;
        }

        public void setAnimation_android(String animation_android) {
            this.animation_android = animation_android;
        }

        public String getSound() {
            return sound;
        }

        public void setSound(String sound) {
            this.sound = sound;
        }

        public long getAnimation_android_time() {
            return animation_android_time;
        }

        public void setAnimation_android_time(long animation_android_time) {
            this.animation_android_time = animation_android_time;
        }

        public String getSound_time() {
            return sound_time;
        }

        public void setSound_time(String sound_time) {
            this.sound_time = sound_time;
        }

        public String getEnd_at() {
            return end_at;
        }

        public void setEnd_at(String end_at) {
            this.end_at = end_at;
        }

        public String getIs_default() {
            return is_default;
        }

        public void setIs_default(String is_default) {
            this.is_default = is_default;
        }

        /**
         * Equal when the ids match, so two beans with the same id but different end_at count as
         * one car. equals reads this.id without a null check, while hashCode maps a null id to 0.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof LimoBean)
                return id.equals(((LimoBean) o).getId());
            return false;
        }

        @Override
        public int hashCode() {
            return id != null ? id.hashCode() : 0;
        }
    }
}
