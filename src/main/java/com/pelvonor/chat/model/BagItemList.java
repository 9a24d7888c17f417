package com.pelvonor.chat.model;

import java.util.List;

/**
 * The user's bag ("bag_item_list").
 */
public class BagItemList {

    private List<BagItem> bag_item_list;

    public List<BagItem> getBag_item_list() {
        return bag_item_list;
    }

    public void setBag_item_list(List<BagItem> bag_item_list) {
        this.bag_item_list = bag_item_list;
    }

    /**
     * A bag entry: type "gift" or "pack", type_id the id sent when it is used, number the count.
     */
    public static class BagItem {

        private String id;
        private String type;
        private String type_id;
        private String number;
        private String uid;
        private Item item;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getType_id() {
            return type_id;
        }

        public void setType_id(String type_id) {
            this.type_id = type_id;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public Item getItem() {
            return item;
        }

        public void setItem(Item item) {
            this.item = item;
        }

        /**
         * What the entry holds. effect names a special use ("room_bullet", "broadcast_bullet",
         * "speaker"); combo "1" allows combo sending; item lists the contents of a pack.
         */
        public static class Item {

            private String name;
            private String filename;
            private String effect;
            private String combo;
            private List<GiftBagItem> item;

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

            public String getEffect() {
                return effect;
            }

            public void setEffect(String effect) {
                this.effect = effect;
            }

            public String getCombo() {
                return combo;
            }

            public void setCombo(String combo) {
                this.combo = combo;
            }

            public List<GiftBagItem> getItem() {
                return item;
            }

            public void setItem(List<GiftBagItem> item) {
                this.item = item;
            }

            /**
             * An item inside a gift pack.
             */
            public static class GiftBagItem {

                private String name;
                private String pic;
                private String number;

                public String getName() {
                    return name;
                }

                public void setName(String name) {
                    this.name = name;
                }

                public String getPic() {
                    return pic;
                }

                public void setPic(String pic) {
                    this.pic = pic;
                }

                public String getNumber() {
                    return number;
                }

                public void setNumber(String number) {
                    this.number = number;
                }
            }
        }
    }
}
