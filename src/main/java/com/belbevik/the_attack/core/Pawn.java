/*
 * Describes one game piece: the constructor copies the owner's color and, from a switch on the
 * rank, fills in the name and description string resources, a short label and how many such pieces
 * there are. Static helpers map a color code to a flag drawable or a plain piece drawable. defeat
 * compares two pieces' ranks to settle a fight, with special cases for bomb, flag, the miner rank
 * and the spy/marshal pair. Only the owner's color is kept after construction, not the owner
 * itself.
 */
package com.belbevik.the_attack.core;

import com.belbevik.the_attack.R;

/**
 * Class representing pawns, defining their name, their strength and color
 *
 */

public class Pawn {
    /**
     * Color codes run from 1 to 10; getFlag and getEmpty switch on them, and the constructor
     * copies one from the owning player.
     */
    public final static int BLUE = 1;
    public final static int RED = 2;
    public final static int GREEN = 3;
    public final static int YELLOW = 4;
    public final static int BLACK = 5;
    public final static int WHITE = 6;
    public final static int PURPLE = 7;
    public final static int GREY = 8;
    public final static int PINK = 9;
    public final static int CYAN = 10;

    /**
     * Listed in color-code order, so the entry at index color - 1 is the drawable getEmpty(color)
     * returns; for example RED (2) gives index 1.
     */
    public static final int[] PAWN_COLOR = {R.drawable.ic_invisible_bleu,
            R.drawable.ic_invisible_rouge, R.drawable.ic_invisible_vert,
            R.drawable.ic_invisible_jaune, R.drawable.ic_invisible_noir,
            R.drawable.ic_invisible_blanc, R.drawable.ic_invisible_violet,
            R.drawable.ic_invisible_gris, R.drawable.ic_invisible_rose,
            R.drawable.ic_invisible_cyan};

    /**
     * The two special ranks are negative, so every ordinary rank (1 to 10) is greater than both;
     * defeat relies on this when an ordinary piece meets a flag.
     */
    public final static int BOMB = -2;
    public final static int FLAG = -1;
    public final static int ESPION = 1;
    public final static int ECLAIREUR = 2;
    public final static int DEMINEUR = 3;
    public final static int SERGENT = 4;
    public final static int LIEUTENANT = 5;
    public final static int CAPITAINE = 6;
    public final static int COMMANDANT = 7;
    public final static int COLONEL = 8;
    public final static int GENERAL = 9;
    public final static int MARECHAL = 10;

    /**
     * Defaults kept for a rank that matches none of the constants: empty name and spec, amount 0,
     * and an empty rankStr.
     */
    private int name = R.string.text_empty;
    private int spec = R.string.text_empty;
    private int amount = 0;

    private int color;
    private int rank;
    private int drawable;
    private String rankStr = "";

    /**
     * Throws NullPointerException if owner is null, since its color is read first. The amounts set
     * below add up to 40 across all twelve ranks.
     */
    public Pawn(Player owner, int rank, int drawable) {
        this.color = owner.getColor();
        this.rank = rank;
        this.drawable = drawable;

        switch (this.rank) {
            case Pawn.BOMB:
                name = R.string.text_bomb;
                rankStr = "B";
                spec = R.string.text_bomb_spec;
                setAmount(6);
                break;
            case Pawn.FLAG:
                name = R.string.text_flag;
                rankStr = "F";
                spec = R.string.text_flag_spec;
                setAmount(1);
                break;
            case Pawn.ESPION:
                name = R.string.text_spy;
                rankStr = "1";
                spec = R.string.text_spy_spec;
                setAmount(1);
                break;
            case Pawn.ECLAIREUR:
                name = R.string.text_scout;
                rankStr = "2";
                spec = R.string.text_scout_spec;
                setAmount(8);
                break;
            case Pawn.DEMINEUR:
                name = R.string.text_miner;
                rankStr = "3";
                spec = R.string.text_miner_spec;
                setAmount(5);
                break;
            // Ranks from SERGENT upward set no spec, so getSpec returns the empty-text resource
            // for them.
            case Pawn.SERGENT:
                name = R.string.text_sergeant;
                rankStr = "4";
                setAmount(4);
                break;
            case Pawn.LIEUTENANT:
                name = R.string.text_lieutenant;
                rankStr = "5";
                setAmount(4);
                break;
            case Pawn.CAPITAINE:
                name = R.string.text_captain;
                rankStr = "6";
                setAmount(4);
                break;
            case Pawn.COMMANDANT:
                name = R.string.text_major;
                rankStr = "7";
                setAmount(3);
                break;
            case Pawn.COLONEL:
                name = R.string.text_colonel;
                rankStr = "8";
                setAmount(2);
                break;
            case Pawn.GENERAL:
                name = R.string.text_general;
                rankStr = "9";
                setAmount(1);
                break;
            case Pawn.MARECHAL:
                name = R.string.text_marshal;
                rankStr = "10";
                setAmount(1);
                break;
        }
    }

    public int getColor() {
        return color;
    }

    public int getRank() {
        return rank;
    }

    public int getDrawable() {
        return drawable;
    }

    public int getName() {
        return name;
    }

    public String getRankStr() {
        return rankStr;
    }

    public int getSpec() {
        return spec;
    }

    /**
     * Joins color and rank with '#'; for example a RED bomb gives "2#-2".
     */
    @Override
    public String toString() {
        return "" + color + "#" + rank;
    }

    /**
     * Returns 0 for any code outside 1 to 10, so callers must treat 0 as no resource.
     */
    public static int getFlag(int color) {
        int res = 0;
        switch (color) {
            case BLUE:
                res = R.drawable.ic_drapeau_bleu;
                break;
            case RED:
                res = R.drawable.ic_drapeau_rouge;
                break;
            case GREY:
                res = R.drawable.ic_drapeau_gris;
                break;
            case BLACK:
                res = R.drawable.ic_drapeau_noir;
                break;
            case YELLOW:
                res = R.drawable.ic_drapeau_jaune;
                break;
            case WHITE:
                res = R.drawable.ic_drapeau_blanc;
                break;
            case GREEN:
                res = R.drawable.ic_drapeau_vert;
                break;
            case PINK:
                res = R.drawable.ic_drapeau_rose;
                break;
            case CYAN:
                res = R.drawable.ic_drapeau_cyan;
                break;
            case PURPLE:
                res = R.drawable.ic_drapeau_violet;
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * Same mapping as getFlag but to the plain piece drawables, and also 0 for an unknown code.
     */
    public static int getEmpty(int color) {
        int res = 0;
        switch (color) {
            case BLUE:
                res = R.drawable.ic_invisible_bleu;
                break;
            case RED:
                res = R.drawable.ic_invisible_rouge;
                break;
            case GREY:
                res = R.drawable.ic_invisible_gris;
                break;
            case BLACK:
                res = R.drawable.ic_invisible_noir;
                break;
            case YELLOW:
                res = R.drawable.ic_invisible_jaune;
                break;
            case WHITE:
                res = R.drawable.ic_invisible_blanc;
                break;
            case GREEN:
                res = R.drawable.ic_invisible_vert;
                break;
            case PINK:
                res = R.drawable.ic_invisible_rose;
                break;
            case CYAN:
                res = R.drawable.ic_invisible_cyan;
                break;
            case PURPLE:
                res = R.drawable.ic_invisible_violet;
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * Returns 0 for equal ranks or no effect, 1 when this piece wins, -1 when it loses, and 2 for
     * a spy/marshal meeting in either order. Traced: SERGENT (4) against LIEUTENANT (5) gives -1,
     * DEMINEUR against BOMB gives 1, and any ordinary rank against FLAG gives 1 because -1 is
     * lower.
     */
    public int defeat(Pawn pawn) {
        int res = 0;

        if (this.getRank()!=pawn.getRank()) {
            // A flag loses to every other rank except a bomb, which gives 0.
            if (this.getRank() == Pawn.FLAG) {
                if (pawn.getRank() != Pawn.BOMB) {
                    res = -1;
                }
            } else if (this.getRank() == Pawn.BOMB) {
                if (pawn.getRank() != Pawn.FLAG) {
                    if (pawn.getRank() == Pawn.DEMINEUR) {
                        res = -1;
                    } else {
                        res = 1;
                    }
                }
            } else {
                // The bomb check must come before the numeric comparison, because BOMB (-2) is
                // lower than any ordinary rank and would otherwise always lose.
                if (pawn.getRank() == Pawn.BOMB) {
                    if (this.getRank() == Pawn.DEMINEUR) {
                        res = 1;
                    } else {
                        res = -1;
                    }
                } else if (this.getRank() == Pawn.ESPION && pawn.getRank() == Pawn.MARECHAL) {
                    res = 2;
                } else if (this.getRank() == Pawn.MARECHAL && pawn.getRank() == Pawn.ESPION) {
                    res = 2;
                } else if (this.getRank() > pawn.getRank()) {
                    res = 1;
                } else if (this.getRank() < pawn.getRank()) {
                    res = -1;
                } else {
                    res = -2;
                }
            }
        }
        return res;
    }

    public int getAmount() {
        return amount;
    }

    /**
     * The constructor calls this, and it is public, so the count can be changed after
     * construction.
     */
    public void setAmount(int amount) {
        this.amount = amount;
    }
}
