package com.pelvonor.chat.model;

import java.io.Serializable;

/**
 * The user's pet ("pet_data"); effect_pic is the entry effect shown with the car.
 */
public class PetData implements Serializable {

    private String effect_pic;

    public String getEffect_pic() {
        return effect_pic;
    }

    public void setEffect_pic(String effect_pic) {
        this.effect_pic = effect_pic;
    }
}
