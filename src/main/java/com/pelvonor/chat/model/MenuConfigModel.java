package com.pelvonor.chat.model;

import java.io.Serializable;
import java.util.List;

/**
 * Menu configuration: the home tabs (index) and the rank tabs (rank), each with its child tabs.
 */
public class MenuConfigModel {

    private List<Index> index;
    private List<Rank> rank;

    public List<Index> getIndex() {
        return index;
    }

    public void setIndex(List<Index> index) {
        this.index = index;
    }

    public List<Rank> getRank() {
        return rank;
    }

    public void setRank(List<Rank> rank) {
        this.rank = rank;
    }

    /**
     * A home tab; type picks the page ("fav", "live", "voice", "near", "dynamic", ...).
     */
    public static class Index {

        private String type;
        private String label;
        private String pick;
        private List<IndexChildren> children;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getPick() {
            return pick;
        }

        public void setPick(String pick) {
            this.pick = pick;
        }

        public List<IndexChildren> getChildren() {
            return children;
        }

        public void setChildren(List<IndexChildren> children) {
            this.children = children;
        }
    }

    /**
     * A rank tab; type is the rank kind handed to the child page.
     */
    public static class Rank {

        private String type;
        private String label;
        private String pick;
        private List<Children> children;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getPick() {
            return pick;
        }

        public void setPick(String pick) {
            this.pick = pick;
        }

        public List<Children> getChildren() {
            return children;
        }

        public void setChildren(List<Children> children) {
            this.children = children;
        }
    }

    /**
     * A tab of a menu page: name is the key sent to the server, label the text shown, pick "1"
     * marks the tab selected at start; pic and the two colours style the tab where a page shows
     * icons.
     */
    public static class Children implements Serializable {

        private String name;
        private String label;
        private String pick;
        private String pic;
        private String text_normal_color;
        private String text_selected_color;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getPick() {
            return pick;
        }

        public void setPick(String pick) {
            this.pick = pick;
        }

        public String getPic() {
            return pic;
        }

        public void setPic(String pic) {
            this.pic = pic;
        }

        public String getText_normal_color() {
            return text_normal_color;
        }

        public void setText_normal_color(String text_normal_color) {
            this.text_normal_color = text_normal_color;
        }

        public String getText_selected_color() {
            return text_selected_color;
        }

        public void setText_selected_color(String text_selected_color) {
            this.text_selected_color = text_selected_color;
        }
    }

    /**
     * A child tab of a home tab. It is a Children, so the tab lists built from it can be handed to
     * the pages that read Children.
     */
    public static class IndexChildren extends Children {
    }
}
