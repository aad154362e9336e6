/*
 * Holds the stage of the run recording as a single enum value, NONE until set. It is serialized to
 * JSON with Gson, which writes the stage as its enum name.
 */
package com.dorlenex.tracker.run.entities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * State of the run recording, stored as JSON by RunStateDbAdapter.
 */
public class RunState {
	public enum State {NONE, INIT, INIT_PAUSED, STARTED, PAUSED}

	private State state;

	public RunState() {
		state = State.NONE;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public String toJson(){
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
		return(gson.toJson(this));
	}
}
