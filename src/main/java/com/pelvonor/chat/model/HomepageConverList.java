package com.pelvonor.chat.model;

import java.util.List;

/**
 * A page of the default homepage backgrounds ("default_background_list"), as file names.
 */
public class HomepageConverList {

    private List<String> default_background_list;

    public List<String> getDefault_background_list() {
        return default_background_list;
    }

    public void setDefault_background_list(List<String> default_background_list) {
        this.default_background_list = default_background_list;
    }
}
