// Stand-in for the player program's class model.playernative.gotcha.GLongVector.
package model.playernative.gotcha;

import java.util.ArrayList;

public class GLongVector extends ArrayList<Long> {
}
