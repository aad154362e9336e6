/*
 * Maps each request action to the integer code that JSONBaseAdapter carries as its "actionId"
 * field; getAction returns that code for a constant.
 */
package com.dorlenex.tracker.json;

public enum JSONAction {
    
    /**
     * Reuses the adapter's constant, so this action's code is 0.
     */
    RETURN_SELF(JSONBaseAdapter.ACTION_RETURN_SELF),
    SERVER_EMAIL(134),
    GET_STATIONLIST(135),
    SEND_CORRUPTSTREAM(136),
    SEND_FEEDBACK(137),
    SEND_STATIONS(138),
    GET_BESTSTATIONS(139),
    GET_RELATEDSTATIONS(140),
    CHECK_UPDATE(141),
    NEXT_CHECKSTATION(122),
    UPDATE_CORRUPT(143),
    BANNERCLICK(144),
    ERROR(145),
    STATION_SYNC(146),
    
    TOKEN_DBSYNC(10),
    TOKEN_DETAIL(11),
    PUBLIC_RUN_DBSYNC(148),
    PUBLIC_RUN_ENTRY_DBSYNC(149),
    RUN_ENTRY_DBSYNC(150);
    
    private int action;
    
    private JSONAction(int i) {
        action = i;
    }

    /**
     * Returns the code given in the constant's declaration, for example 141 for CHECK_UPDATE.
     */
    public int getAction() {
        return action;
    }

}
