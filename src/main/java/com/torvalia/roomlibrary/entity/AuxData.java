package com.torvalia.roomlibrary.entity;

/**
 * Auxiliary audio handed to the AV engine by the aux callback, to be mixed into the published
 * stream. The app returns none (its callback answers null), so no fields are defined.
 */
public class AuxData {

    public AuxData() {
    }
}
