// Stand-in for the player program's interface com.solvato.model.Player_IF.
package com.solvato.model;

public interface Player_IF {

    int getPlayerID();

    String getFilename();

    /** Length of the loaded track in ms. */
    long getLength();

    /** Play position in ms. */
    long getTime();

    void playReverse(boolean reverse);

    /** Sets the pitch level in percent, 100 is normal speed. */
    void pitch(double percent);

    boolean isPlaying();

    boolean isFrameSearching();

    int getVirtualVTMode();

    /** 0 .. 10000. */
    int getMainVolume();

    /** Percent, 100 is normal speed. */
    double getPitchLevel();

    /** Percent, 100 is normal speed. */
    double getTimeStretchingLevel();
}
