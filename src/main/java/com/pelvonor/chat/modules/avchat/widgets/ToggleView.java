package com.pelvonor.chat.modules.avchat.widgets;

import android.view.View;

/**
 * Turns a view of the call screen into an on/off button. A tap switches the state between
 * {@link ToggleState#ON} and {@link ToggleState#OFF} and tells the listener; while the state is
 * {@link ToggleState#DISABLE} the view does not react. The view is shown selected while ON.
 */
public class ToggleView implements View.OnClickListener {

    private final View toggleView;
    private final ToggleListener listener;
    private ToggleState state;

    public ToggleView(View view, ToggleState initState, ToggleListener listener) {
        this.toggleView = view;
        this.listener = listener;
        view.setOnClickListener(this);
        setState(initState);
    }

    /**
     * Makes a disabled toggle usable again, starting OFF. A toggle that is already usable keeps its
     * state.
     */
    public void enable() {
        if (state == ToggleState.DISABLE) {
            setState(ToggleState.OFF);
        }
    }

    @Override
    public void onClick(View v) {
        if (state == ToggleState.DISABLE) {
            return;
        }
        setState(state == ToggleState.ON ? ToggleState.OFF : ToggleState.ON);
        if (listener == null) {
            return;
        }
        if (state == ToggleState.ON) {
            listener.toggleOn(v);
        } else {
            listener.toggleOff(v);
        }
    }

    private void setState(ToggleState newState) {
        state = newState == null ? ToggleState.OFF : newState;
        toggleView.setEnabled(state != ToggleState.DISABLE);
        toggleView.setSelected(state == ToggleState.ON);
        if (state == ToggleState.DISABLE && listener != null) {
            listener.toggleDisable(toggleView);
        }
    }
}
