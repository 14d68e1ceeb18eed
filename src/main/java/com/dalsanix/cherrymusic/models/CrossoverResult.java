/*
 * Wraps one page of results: a list of Crossover entries, a list of CrossoverTopic entries, and a
 * flag from the source data telling whether more results exist.
 */
package com.dalsanix.cherrymusic.models;

import java.util.ArrayList;

public class CrossoverResult {
    private ArrayList<Crossover> crossovers;
    private ArrayList<CrossoverTopic> topics;
    /**
     * Caller-supplied flag. This class only stores it, and whoever loads the next page decides
     * what to do with it.
     */
    private boolean more;

    public CrossoverResult(ArrayList<Crossover> crossovers, ArrayList<CrossoverTopic> topics, boolean more) {
        this.crossovers = crossovers;
        this.topics = topics;
        this.more = more;
    }

    public ArrayList<Crossover> getCrossovers() {
        return crossovers;
    }

    public ArrayList<CrossoverTopic> getTopics() {
        return topics;
    }

    public boolean isMore() {
        return more;
    }
}
