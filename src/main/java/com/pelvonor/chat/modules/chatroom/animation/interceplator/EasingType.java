package com.pelvonor.chat.modules.chatroom.animation.interceplator;

/**
 * Which end of an easing curve the effect is applied to.
 */
public class EasingType {

    public enum Type {
        /** effect at the start of the animation */
        IN,
        /** effect at the end of the animation */
        OUT,
        /** effect at both ends */
        INOUT
    }
}
