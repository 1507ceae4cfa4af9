/*
 * Two-level target that mirrors the reply's nesting; getData or getCompetitions can return null
 * when its key is absent, and the list returned is the parsed one itself.
 */
package com.raltavo.beinsports.apirest.response;

import com.raltavo.beinsports.model.Competition;

import java.util.ArrayList;

/**
 * The competitions and teams reply, {"data": {"competitions": [...]}}.
 */
public class TeamsResponse {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        private ArrayList<Competition> competitions;

        public ArrayList<Competition> getCompetitions() {
            return competitions;
        }
    }
}
