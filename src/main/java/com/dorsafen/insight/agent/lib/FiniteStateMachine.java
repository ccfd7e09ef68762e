package com.dorsafen.insight.agent.lib;

import android.util.Log;

import java.util.List;

/**
 * The states list passed in is not stored; only the transitions limit which moves are allowed.
 */
public class FiniteStateMachine {

    //region Private Properties

    /**
     * Registered transitions of states
     */
    private final List<FsmTransition> transitions;

    /**
     * Current state of the finite state machine
     */
    private FsmState currentState;

    //endregion

    //region Constructors

    /**
     * Finite state machine constructor that creates a FSM with
     * the specified list of accepted states, the initial state
     * and the transitions between the accepted states.
     *
     * @param states       List of accepted states
     * @param initialState The initial state of the FSM
     * @param transitions  Registered transitions between states
     */
    public FiniteStateMachine(List<FsmState> states, FsmState initialState, List<FsmTransition> transitions) {
        this.transitions = transitions;
        this.currentState = initialState;
    }

    //endregion

    //region Public Methods

    /**
     * Returns the current finite state machine status
     *
     * @return The current finite state machine status
     */
    public FsmState getCurrentState() {
        return this.currentState;
    }

    //endregion

    //region Private Methods

    /**
     * Internal method to validate if a transition from a given state
     * to another state is valid or not.
     *
     * @param fromState The state from where the transition starts.
     * @param toState   The state to where the transition ends.
     * @return True if the transition from the specified state to the
     * other state is valid, false otherwise.
     */
    private boolean isValidTransition(FsmState fromState, FsmState toState) {
        // States are matched by name, not by identity, so two distinct objects with the same name
        // count as the same state.
        boolean validTransition = false;

        for (FsmTransition transition : this.transitions) {
            if (transition.getFromState().getName().equals(fromState.getName()) &&
                    transition.getToState().getName().equals(toState.getName())) {
                validTransition = true;
                break;
            }
        }
        return validTransition;
    }

    //endregion

    //region Public Methods

    /**
     * Tries to transition to the next state starting from the current state. This transition
     * will only be successful if the transition between states is considered valid.
     *
     * @param toState The state in which the finite state machine will be after transitioned
     *                to the next state.
     */
    public void transition(FsmState toState) {
        // A transition not in the list is silently ignored: no exception, no callbacks.
        if (isValidTransition(this.currentState, toState)) {
            FsmState fromState = this.currentState;

            Log.d("FiniteStateMachine", String.format("Exiting %s state", fromState.getName()));
            // The order is fixed: exit the old state, switch the current state, then enter the new
            // state. The enter callback therefore sees the new current state and receives the old
            // one.
            this.currentState.onExit(toState);
            this.currentState = toState;
            toState.onEnter(fromState);
            Log.d("FiniteStateMachine", String.format("Entered %s state", this.currentState.getName()));
        }
    }

    //endregion

}
