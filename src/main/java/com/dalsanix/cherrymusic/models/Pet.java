package com.dalsanix.cherrymusic.models;

/**
 * The user's pet: its name and experience points.
 */
public class Pet {
    private String name;
    private int exp;

    /**
     * exp is kept as given, with no range check.
     */
    public Pet(String name, int exp) {
        this.name = name;
        this.exp = exp;
    }

    public String getName() {
        return name;
    }

    public int getExp() {
        return exp;
    }
}
