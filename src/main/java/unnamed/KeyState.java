/*
 * Translates raw key codes into small action numbers and keeps the latest pressed and held action
 * in static fields shared by the whole program. pressKey and holdKey take the absolute code, try
 * keyToAction's mapping of 1 to 5 onto 0 to 4, then fall back to specialKeyToAction; -1 means no
 * action. consumePress reports a match once and clears the press.
 */
package unnamed;

public final class KeyState {
    private static int pressedAction = -1;
    private static int heldAction = -1;

    private static int keyToAction(int keyCode) {
        switch (keyCode) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 4;
            default:
                return -1;
        }
    }

    /**
     * Digits '0' to '9' (codes 48 to 57) become 11 to 20, so '5' (53) gives 16; '#' gives 21, '*'
     * gives 22, codes 6 and 7 give 9 and 10, and anything else gives -1.
     */
    private static int specialKeyToAction(int keyCode) {
        if (keyCode < 48 || keyCode > 57) {
            if (keyCode == 35) {
                return 21;
            }
            if (keyCode == 42) {
                return 22;
            }
        } else {
            return (keyCode - 48) + 11;
        }
        switch (keyCode) {
            case 6:
                return 9;
            case 7:
                return 10;
            default:
                return -1;
        }
    }

    public static void pressKey(int keyCode) {
        // Negative codes map like their positive counterparts, so -2 gives action 1.
        int code = Math.abs(keyCode);
        pressedAction = keyToAction(code);
        if (pressedAction < 0) {
            pressedAction = specialKeyToAction(code);
        }
    }

    public static void holdKey(int keyCode) {
        int code = Math.abs(keyCode);
        heldAction = keyToAction(code);
        if (heldAction < 0) {
            heldAction = specialKeyToAction(code);
        }
    }

    public static final boolean isPressed() {
        return pressedAction >= 0;
    }

    public static final boolean consumePress(int action, boolean value) {
        boolean matches = pressedAction == action;
        if (matches) {
            pressedAction = -1;
        }
        return matches;
    }

    public static void clearPressed() {
        pressedAction = -1;
    }

    public static void clearHeld() {
        heldAction = -1;
    }
}
