// Stand-in for the player program's class model.playernative.gotcha.GPlayer: the position
// service's handle of a deck.
package model.playernative.gotcha;

import com.solvato.model.pn.PlayerFmod4;

public class GPlayer {

    final PlayerFmod4 deck;

    GPlayer(PlayerFmod4 deck) {
        this.deck = deck;
    }

    public int getId() throws GException {
        return deck.getPlayerID();
    }
}
