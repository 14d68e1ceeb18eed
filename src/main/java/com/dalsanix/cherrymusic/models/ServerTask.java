/*
 * Describes one task: an id, name, description, bonus, image, an expiry string, a jump code, a
 * fractional progress value and a times count. All are fixed at construction and read through
 * getters.
 */
package com.dalsanix.cherrymusic.models;

public class ServerTask {
    private int id;
    private String name;
    private String desc;
    private int bonus;//赏金
    private String img;
    /**
     * Kept as the raw string passed in; this class does no date parsing, so format checks are left
     * to callers.
     */
    private String expireat;
    /**
     * Stored as an integer code. This class does not interpret it, so its meaning lies with
     * whoever reads getJump.
     */
    private int jump;
    /**
     * A double, unlike the other numeric fields, so partial progress such as 0.5 survives. The
     * class does not check its range.
     */
    private double progress;
    private int times;

    public ServerTask(int id, String name, String desc, int bonus, String img, String expireat, int jump, double progress, int times) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.bonus = bonus;
        this.img = img;
        this.expireat = expireat;
        this.jump = jump;
        this.progress = progress;
        this.times = times;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public int getBonus() {
        return bonus;
    }

    public String getImg() {
        return img;
    }

    public String getExpireat() {
        return expireat;
    }

    public int getJump() {
        return jump;
    }

    public double getProgress() {
        return progress;
    }

    public int getTimes() {
        return times;
    }
}
