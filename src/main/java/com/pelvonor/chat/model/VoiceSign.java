package com.pelvonor.chat.model;

import java.io.Serializable;

/**
 * A user's voice signature ("voice_sign"); the app reads no field of it itself.
 */
public class VoiceSign implements Serializable {
}
