// Stand-in for the player program's class model.playernative.gotcha.Gotcha, the entry to its
// position service.
package model.playernative.gotcha;

public class Gotcha {

    private static final GSystem SYSTEM = new GSystem();

    public static GSystem GetGotchaSystemInstance() {
        return SYSTEM;
    }
}
