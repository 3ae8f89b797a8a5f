// Stand-in for the player program's class model.playernative.gotcha.GException.
package model.playernative.gotcha;

public class GException extends Exception {

    public GException(String message) {
        super(message);
    }
}
