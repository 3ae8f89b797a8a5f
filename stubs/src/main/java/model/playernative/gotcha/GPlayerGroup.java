// Stand-in for the player program's class model.playernative.gotcha.GPlayerGroup.
package model.playernative.gotcha;

import java.util.ArrayList;
import java.util.List;

public class GPlayerGroup {

    private final List<GPlayer> players = new ArrayList<>();

    public void addPlayer(GPlayer player) {
        players.add(player);
    }

    public List<GPlayer> getPlayerList() {
        return players;
    }

    /** The current time of each listed deck, read together. */
    public GLongVector getPositions(GPositionGranularity granularity) throws GException {
        GLongVector positions = new GLongVector();
        for (GPlayer player : players) {
            positions.add(player.deck.getTime());
        }
        return positions;
    }
}
