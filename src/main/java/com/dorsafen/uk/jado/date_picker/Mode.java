package com.dorsafen.uk.jado.date_picker;

/**
 * What the picker asks for; each wheel shows itself only in the modes that need it.
 */
public enum Mode {
    /**
     * The lower-case names are the exact strings the mode prop must send.
     */
    date, time, datetime
}
