/*
 * A plain Serializable pair of strings for the reset-password switch.
 */
package com.valrelia.android.model;

import java.io.Serializable;

/**
 * Reset-password switch: state "1" (H5 reset page on) or "0", and the page url.
 */
public class ResetPwSwitchModel implements Serializable {
    /**
     * Fixed, so a stored copy still deserializes after the class is recompiled.
     */
    private static final long serialVersionUID = -5226415077832906417L;
    public String state;
    public String url;

    public ResetPwSwitchModel() {
    }

    public ResetPwSwitchModel(String state, String url) {
        this.state = state;
        this.url = url;
    }
}
