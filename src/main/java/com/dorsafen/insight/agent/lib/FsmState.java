package com.dorsafen.insight.agent.lib;

/**
 * Named state with optional enter and exit callbacks; either callback may be null.
 */
public class FsmState {

    //region Private Properties

    /**
     * The name of the finite state machine state
     */
    private final String name;

    /**
     * Previous state of the finite state machine
     */
    private FsmState previousState;

    /**
     * The runnable to execute on entering the state
     */
    private final Runnable onEnterRunnable;

    /**
     * The runnable to execute on exiting the state
     */
    private final Runnable onExitRunnable;

    //endregion

    //region Constructors

    public FsmState(String name, Runnable onEnterRunnable, Runnable onExitRunnable) {
        this.name = name;
        this.onEnterRunnable = onEnterRunnable;
        this.onExitRunnable = onExitRunnable;
    }

    //endregion

    //region Getters

    /**
     * Returns the previous state of the finite state machine
     *
     * @return The previous state.
     */
    public FsmState getPreviousState() {
        return this.previousState;
    }

    /**
     * Returns the name of the defined finite state machine state
     *
     * @return The defined name of the finite state machine state.
     */
    public String getName() {
        return this.name;
    }

    //endregion

    //region Public Methods

    /**
     * Callback method called when entering the state
     *
     * @param previousState The state in which the finite state machine was before
     *                      transitioning to the current state
     */
    public void onEnter(FsmState previousState) {
        // The previous state is recorded before the enter callback runs, so the callback can read
        // it.
        this.previousState = previousState;

        if (this.onEnterRunnable != null) {
            this.onEnterRunnable.run();
        }
    }

    /**
     * Callback method called when exiting the current state
     *
     * @param nextState The next state of the finite state machine
     */
    public void onExit(FsmState nextState) {
        if (this.onExitRunnable != null) {
            this.onExitRunnable.run();
        }
    }

    /**
     * Compares by name only. Returns false for null.
     */
    public boolean equalsToState(FsmState fsmState) {
        boolean isEqual = false;
        if (fsmState != null) {
            isEqual = this.name.equals(fsmState.getName());
        }
        return isEqual;
    }

    //endregion
}
