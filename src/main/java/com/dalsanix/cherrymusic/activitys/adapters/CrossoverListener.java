/*
 * Callbacks the crossover adapters fire when a row's transfer, like, collect, edit or delete
 * control is tapped, each receiving that row's Crossover.
 */
package com.dalsanix.cherrymusic.activitys.adapters;

import com.dalsanix.cherrymusic.models.Crossover;

public interface CrossoverListener {
    void transfer(Crossover crossover);
    void feelGood(Crossover crossover);
    void collect(Crossover crossover);
    void edit(Crossover crossover);
    void delete(Crossover crossover);

}
