package com.pelvonor.chat.modules.room.fragments;

import androidx.fragment.app.Fragment;

/**
 * Base of the fragments BaseRoomActivity stacks in its container (live, voice, PK). They are all
 * added once when the activity is created and then only shown or hidden, so a subclass builds its
 * views in onCreateView and keeps its state while hidden.
 */
public abstract class BaseRoomFragment extends Fragment {
}
