// Stand-in for the player program's class model.playernative.gotcha.GSystem.
package model.playernative.gotcha;

import com.solvato.model.pn.PlayerFmod4;

public class GSystem {

    GSystem() {
    }

    /** The handle of the existing deck with this ID. */
    public GPlayer retrievePlayerByID(int playerID) throws GException {
        PlayerFmod4 deck = PlayerFmod4.getPlayerByID(playerID);
        if (deck == null) {
            throw new GException("No player with ID " + playerID);
        }
        return new GPlayer(deck);
    }

    public GPlayerGroup createPlayerGroup() {
        return new GPlayerGroup();
    }
}
