package com.dorsafen.insight.agent.lib;

/**
 * Allowed move between two states; matching compares the states' names.
 */
public class FsmTransition {

    //region Private Properties

    /**
     * Origin state from where transition starts
     */
    private final FsmState from;

    /**
     * Destination state to where transition ends
     */
    private final FsmState to;

    //endregion

    //region Constructors

    /**
     * Constructor that creates a FSM transition between two states
     *
     * @param from Origin state from where transition starts
     * @param to   Destination state to where transition ends
     */
    public FsmTransition(FsmState from, FsmState to) {
        this.from = from;
        this.to = to;
    }

    //endregion

    //region Getters

    /**
     * Returns the origin state of the state transition
     *
     * @return The origin state of the state transition
     */
    public FsmState getFromState() {
        return this.from;
    }

    /**
     * Returns the destination state of the state transition
     *
     * @return The destination state of the state transition
     */
    public FsmState getToState() {
        return this.to;
    }

    //endregion


}
