// Stand-in for the player program's enum com.solvato.model.pn.PlayerGroups.
package com.solvato.model.pn;

public enum PlayerGroups {

    PLAYER_GROUP_A(0),
    PLAYER_GROUP_B(1);

    public final int playerIndex;

    PlayerGroups(int playerIndex) {
        this.playerIndex = playerIndex;
    }
}
