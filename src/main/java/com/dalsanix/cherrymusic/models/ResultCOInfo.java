/*
 * Pairs a CrossoverDetail with the Crossover it belongs to, so both can be passed and returned as
 * one value.
 */
package com.dalsanix.cherrymusic.models;

public class ResultCOInfo {
    private CrossoverDetail detail;
    private Crossover crossover;
    public ResultCOInfo(CrossoverDetail detail, Crossover crossover) {
        this.detail = detail;
        this.crossover = crossover;
    }

    public CrossoverDetail getDetail() {
        return detail;
    }

    public Crossover getCrossover() {
        return crossover;
    }

}
