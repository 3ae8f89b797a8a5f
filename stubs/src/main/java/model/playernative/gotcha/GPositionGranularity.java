// Stand-in for the player program's enum model.playernative.gotcha.GPositionGranularity.
package model.playernative.gotcha;

public enum GPositionGranularity {
    MILLISECONDS
}
