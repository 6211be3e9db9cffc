/*
 * Builds and holds one side's army: a color code plus the list of Pawn objects that side owns. The
 * constructor stores the color, installs an empty list, then picks one of two fill routines by
 * board size. A size of exactly 10 yields a 40-pawn roster, and any other size yields a 10-pawn
 * roster with one pawn of each kind it includes. Both fill routines switch on the color to pick
 * the matching drawable resources, and each Pawn is created with this Player, a rank constant and
 * a color-specific image. Callers then work on the live list through getPawnList, while
 * getHiddenDrawable and toString expose the color as an image id and as text.
 */
package com.belbevik.the_attack.core;

import com.belbevik.the_attack.R;

import java.util.ArrayList;

/**
 * State shared by both fill routines: color selects which drawable set is used, and pawnList
 * receives every pawn created. Both fields are protected, so subclasses can read them directly and
 * can override either fill routine.
 */
public class Player {
    /**
     * Color code compared against the Pawn color constants in both switches. It is assigned only
     * in the constructor, and this class has no setter for it.
     */
    protected int color;
    /**
     * Roster owned by this player. It starts empty and is then filled in insertion order by the
     * constructor. The same list object is handed out by getPawnList, so changes made by callers
     * are seen here.
     */
    protected ArrayList<Pawn> pawnList;

    // FULL CONSTRUCTOR
    public Player(int color, int mapSize) {
        // Color must be assigned before filling, because both fill routines switch on this field.
        // A value matching none of the ten color cases leaves the list empty, since neither switch
        // has a default branch.
        this.color = color;
        // The empty list has to exist before the fill call, because each add goes through
        // getPawnList(). Calling a fill routine first would dereference a null field and throw a
        // NullPointerException.
        setPawnList(new ArrayList<Pawn>());
        // Only a size of exactly 10 gets the full roster; 8, 6 or any other value, including 0 or
        // a negative, falls to the small one. Example: mapSize 10 with color BLUE ends with 40
        // pawns, and mapSize 8 with BLUE ends with 10. Because the fill routines are protected and
        // called from here, a subclass override runs before that subclass's own field
        // initializers.
        if (mapSize == 10) fillPawnList();
        else fillPawnListSmall();
    }

    public int getColor() {
        return color;
    }

    /**
     * Returns the field itself, so adding or removing through the result changes this player's
     * roster directly. It returns null only if setPawnList was given null.
     */
    public ArrayList<Pawn> getPawnList() {
        return pawnList;
    }

    /**
     * Resolves a per-color resource id by passing the stored color to Pawn.getEmpty. This class
     * adds no mapping of its own, so an unsupported color is handled however Pawn.getEmpty handles
     * it.
     */
    public int getHiddenDrawable() {
        int drawable = Pawn.getEmpty(color);

        return drawable;
    }

    // Ranks: -1 flag, -2 bomb, 1 spy, 2 scout, 3 deminer, 4 sergeant, 5 lieutenant,
    // 6 captain, 7 major, 8 colonel, 9 general, 10 marshal
    protected void fillPawnList() {
        // Builds the 40-pawn roster with the same counts for every color: 1 flag, 1 marechal, 1
        // general, 1 espion, 6 bombs, 2 colonels, 3 commandants, 4 capitaines, 4 lieutenants, 4
        // sergents, 5 demineurs and 8 eclaireurs, so 4 + 6 + 2 + 3 + 4 + 4 + 4 + 5 + 8 = 40. Only
        // the drawable ids change between cases. The routine appends, so calling it again on a
        // filled list adds another 40.
        switch (color) {
            // Insertion order fixes list indices: flag at 0, the three single officers at 1 to 3,
            // bombs at 4 to 9, colonels at 10 and 11, commandants at 12 to 14, capitaines at 15 to
            // 18, lieutenants at 19 to 22, sergents at 23 to 26, demineurs at 27 to 31 and
            // eclaireurs at 32 to 39. The same layout holds in every color case below.
            case Pawn.BLUE:
                // STANDARD LIST
                getPawnList().add(new Pawn(this,Pawn.FLAG,R.drawable.ic_drapeau_bleu));
                // The first argument to every Pawn is this, so each pawn is created with a
                // reference back to the player that built it.
                getPawnList().add(new Pawn(this,Pawn.MARECHAL,R.drawable.ic_marechal_bleu));
                getPawnList().add(new Pawn(this,Pawn.GENERAL,R.drawable.ic_general_bleu));
                getPawnList().add(new Pawn(this,Pawn.ESPION,R.drawable.ic_espion_bleu));
                // Each loop pass constructs a new Pawn, so the six bombs are distinct objects
                // sharing rank and image, not one object added six times. Removing one from the
                // list leaves the other five in place.
                for(int i=0;i<6;i++) getPawnList().add(new Pawn(this,Pawn.BOMB,R.drawable.ic_bombe_bleu));
                for(int i=0;i<2;i++) getPawnList().add(new Pawn(this,Pawn.COLONEL,R.drawable.ic_colonel_bleu));
                for(int i=0;i<3;i++) getPawnList().add(new Pawn(this,Pawn.COMMANDANT,R.drawable.ic_major_bleu));
                for(int i=0;i<4;i++) getPawnList().add(new Pawn(this,Pawn.CAPITAINE,R.drawable.ic_capitain_bleu));
                for(int i=0;i<4;i++) getPawnList().add(new Pawn(this,Pawn.LIEUTENANT,R.drawable.ic_lieutenant_bleu));
                for(int i=0;i<4;i++) getPawnList().add(new Pawn(this,Pawn.SERGENT,R.drawable.ic_sergeant_bleu));
                for(int i=0;i<5;i++) getPawnList().add(new Pawn(this,Pawn.DEMINEUR,R.drawable.ic_demineur_bleu));
                // Last group for blue; after this loop the blue roster holds 40 pawns. The break
                // that follows keeps control from falling into the red case, which would append a
                // second 40 pawns with red images.
                for(int i=0;i<8;i++) getPawnList().add(new Pawn(this,Pawn.ECLAIREUR,R.drawable.ic_eclaireur_bleu));
                break;
            // Red mirrors blue pawn for pawn, with only the resource ids changed. Two players of
            // different listed colors therefore receive rosters of equal size and composition on
            // the same board size.
            case Pawn.RED:
                // STANDARD LIST
                getPawnList().add(new Pawn(this,Pawn.FLAG,R.drawable.ic_drapeau_rouge));
                getPawnList().add(new Pawn(this,Pawn.MARECHAL,R.drawable.ic_marechal_rouge));
                getPawnList().add(new Pawn(this,Pawn.GENERAL,R.drawable.ic_general_rouge));
                getPawnList().add(new Pawn(this,Pawn.ESPION,R.drawable.ic_espion_rouge));
                for(int i=0;i<6;i++) getPawnList().add(new Pawn(this,Pawn.BOMB,R.drawable.ic_bombe_rouge));
                for(int i=0;i<2;i++) getPawnList().add(new Pawn(this,Pawn.COLONEL,R.drawable.ic_colonel_rouge));
                for(int i=0;i<3;i++) getPawnList().add(new Pawn(this,Pawn.COMMANDANT,R.drawable.ic_major_rouge));
                for(int i=0;i<4;i++) getPawnList().add(new Pawn(this,Pawn.CAPITAINE,R.drawable.ic_capitaine_rouge));
                for(int i=0;i<4;i++) getPawnList().add(new Pawn(this,Pawn.LIEUTENANT,R.drawable.ic_lieutenant_rouge));
                for(int i=0;i<4;i++) getPawnList().add(new Pawn(this,Pawn.SERGENT,R.drawable.ic_sergeant_rouge));
                for(int i=0;i<5;i++) getPawnList().add(new Pawn(this,Pawn.DEMINEUR,R.drawable.ic_demineur_rouge));
                for(int i=0;i<8;i++) getPawnList().add(new Pawn(this,Pawn.ECLAIREUR,R.drawable.ic_eclaireur_rouge));
                break;
            // Adding a color means adding a case here and in fillPawnListSmall. A color missing
            // from either switch gets an empty roster on that board size.
            case Pawn.GREEN:
                // STANDARD LIST
                getPawnList().add(new Pawn(this,Pawn.FLAG,R.drawable.ic_drapeau_vert));
                getPawnList().add(new Pawn(this,Pawn.MARECHAL,R.drawable.ic_marechal_vert));
                getPawnList().add(new Pawn(this,Pawn.GENERAL,R.drawable.ic_general_vert));
                getPawnList().add(new Pawn(this,Pawn.ESPION,R.drawable.ic_espion_vert));
                for(int i=0;i<6;i++) getPawnList().add(new Pawn(this,Pawn.BOMB,R.drawable.ic_bombe_vert));
                for(int i=0;i<2;i++) getPawnList().add(new Pawn(this,Pawn.COLONEL,R.drawable.ic_colonel_vert));
                for(int i=0;i<3;i++) getPawnList().add(new Pawn(this,Pawn.COMMANDANT,R.drawable.ic_major_vert));
                for(int i=0;i<4;i++) getPawnList().add(new Pawn(this,Pawn.CAPITAINE,R.drawable.ic_capitaine_vert));
                for(int i=0;i<4;i++) getPawnList().add(new Pawn(this,Pawn.LIEUTENANT,R.drawable.ic_lieutenant_vert));
                for(int i=0;i<4;i++) getPawnList().add(new Pawn(this,Pawn.SERGENT,R.drawable.ic_sergeant_vert));
                for(int i=0;i<5;i++) getPawnList().add(new Pawn(this,Pawn.DEMINEUR,R.drawable.ic_demineur_vert));
                for(int i=0;i<8;i++) getPawnList().add(new Pawn(this,Pawn.ECLAIREUR,R.drawable.ic_eclaireur_vert));
                break;
            // Yellow case, built from the same twelve rank groups in the same order.
            case Pawn.YELLOW:
                // STANDARD LIST
                getPawnList().add(new Pawn(this,Pawn.FLAG,R.drawable.ic_drapeau_jaune));
                getPawnList().add(new Pawn(this,Pawn.MARECHAL,R.drawable.ic_marechal_jaune));
                getPawnList().add(new Pawn(this,Pawn.GENERAL,R.drawable.ic_general_jaune));
                getPawnList().add(new Pawn(this,Pawn.ESPION,R.drawable.ic_espion_jaune));
                for(int i=0;i<6;i++) getPawnList().add(new Pawn(this,Pawn.BOMB,R.drawable.ic_bombe_jaune));
                for(int i=0;i<2;i++) getPawnList().add(new Pawn(this,Pawn.COLONEL,R.drawable.ic_colonel_jaune));
                for(int i=0;i<3;i++) getPawnList().add(new Pawn(this,Pawn.COMMANDANT,R.drawable.ic_major_jaune));
                for(int i=0;i<4;i++) getPawnList().add(new Pawn(this,Pawn.CAPITAINE,R.drawable.ic_capitaine_jaune));
                for(int i=0;i<4;i++) getPawnList().add(new Pawn(this,Pawn.LIEUTENANT,R.drawable.ic_lieutenant_jaune));
                for(int i=0;i<4;i++) getPawnList().add(new Pawn(this,Pawn.SERGENT,R.drawable.ic_sergeant_jaune));
                for(int i=0;i<5;i++) getPawnList().add(new Pawn(this,Pawn.DEMINEUR,R.drawable.ic_demineur_jaune));
                for(int i=0;i<8;i++) getPawnList().add(new Pawn(this,Pawn.ECLAIREUR,R.drawable.ic_eclaireur_jaune));
                break;
            // Nothing checks that the ten cases agree. Changing a count in this case alone would
            // give the black player a roster of a different size from its opponents.
            case Pawn.BLACK:
                // STANDARD LIST
                getPawnList().add(new Pawn(this,Pawn.FLAG,R.drawable.ic_drapeau_noir));
                getPawnList().add(new Pawn(this,Pawn.MARECHAL,R.drawable.ic_marechal_noir));
                getPawnList().add(new Pawn(this,Pawn.GENERAL,R.drawable.ic_general_noir));
                getPawnList().add(new Pawn(this,Pawn.ESPION,R.drawable.ic_espion_noir));
                for(int i=0;i<6;i++) getPawnList().add(new Pawn(this,Pawn.BOMB,R.drawable.ic_bombe_noir));
                for(int i=0;i<2;i++) getPawnList().add(new Pawn(this,Pawn.COLONEL,R.drawable.ic_colonel_noir));
                for(int i=0;i<3;i++) getPawnList().add(new Pawn(this,Pawn.COMMANDANT,R.drawable.ic_major_noir));
                for(int i=0;i<4;i++) getPawnList().add(new Pawn(this,Pawn.CAPITAINE,R.drawable.ic_capitaine_noir));
                for(int i=0;i<4;i++) getPawnList().add(new Pawn(this,Pawn.LIEUTENANT,R.drawable.ic_lieutenant_noir));
                for(int i=0;i<4;i++) getPawnList().add(new Pawn(this,Pawn.SERGENT,R.drawable.ic_sergeant_noir));
                for(int i=0;i<5;i++) getPawnList().add(new Pawn(this,Pawn.DEMINEUR,R.drawable.ic_demineur_noir));
                for(int i=0;i<8;i++) getPawnList().add(new Pawn(this,Pawn.ECLAIREUR,R.drawable.ic_eclaireur_noir));
                break;
            // The rank constants passed to Pawn are identical in every case, so ranks compared
            // between players do not depend on color; only the images differ.
            case Pawn.WHITE:
                // STANDARD LIST
                getPawnList().add(new Pawn(this,Pawn.FLAG,R.drawable.ic_drapeau_blanc));
                getPawnList().add(new Pawn(this,Pawn.MARECHAL,R.drawable.ic_marechal_blanc));
                getPawnList().add(new Pawn(this,Pawn.GENERAL,R.drawable.ic_general_blanc));
                getPawnList().add(new Pawn(this,Pawn.ESPION,R.drawable.ic_espion_blanc));
                for(int i=0;i<6;i++) getPawnList().add(new Pawn(this,Pawn.BOMB,R.drawable.ic_bombe_blanc));
                for(int i=0;i<2;i++) getPawnList().add(new Pawn(this,Pawn.COLONEL,R.drawable.ic_colonel_blanc));
                for(int i=0;i<3;i++) getPawnList().add(new Pawn(this,Pawn.COMMANDANT,R.drawable.ic_major_blanc));
                for(int i=0;i<4;i++) getPawnList().add(new Pawn(this,Pawn.CAPITAINE,R.drawable.ic_capitaine_blanc));
                for(int i=0;i<4;i++) getPawnList().add(new Pawn(this,Pawn.LIEUTENANT,R.drawable.ic_lieutenant_blanc));
                for(int i=0;i<4;i++) getPawnList().add(new Pawn(this,Pawn.SERGENT,R.drawable.ic_sergeant_blanc));
                for(int i=0;i<5;i++) getPawnList().add(new Pawn(this,Pawn.DEMINEUR,R.drawable.ic_demineur_blanc));
                for(int i=0;i<8;i++) getPawnList().add(new Pawn(this,Pawn.ECLAIREUR,R.drawable.ic_eclaireur_blanc));
                break;
            // Purple case, using the drawable ids with the violet suffix.
            case Pawn.PURPLE:
                // STANDARD LIST
                getPawnList().add(new Pawn(this,Pawn.FLAG,R.drawable.ic_drapeau_violet));
                getPawnList().add(new Pawn(this,Pawn.MARECHAL,R.drawable.ic_marechal_violet));
                getPawnList().add(new Pawn(this,Pawn.GENERAL,R.drawable.ic_general_violet));
                getPawnList().add(new Pawn(this,Pawn.ESPION,R.drawable.ic_espion_violet));
                for(int i=0;i<6;i++) getPawnList().add(new Pawn(this,Pawn.BOMB,R.drawable.ic_bombe_violet));
                for(int i=0;i<2;i++) getPawnList().add(new Pawn(this,Pawn.COLONEL,R.drawable.ic_colonel_violet));
                for(int i=0;i<3;i++) getPawnList().add(new Pawn(this,Pawn.COMMANDANT,R.drawable.ic_major_violet));
                for(int i=0;i<4;i++) getPawnList().add(new Pawn(this,Pawn.CAPITAINE,R.drawable.ic_capitaine_violet));
                for(int i=0;i<4;i++) getPawnList().add(new Pawn(this,Pawn.LIEUTENANT,R.drawable.ic_lieutenant_violet));
                for(int i=0;i<4;i++) getPawnList().add(new Pawn(this,Pawn.SERGENT,R.drawable.ic_sergeant_violet));
                for(int i=0;i<5;i++) getPawnList().add(new Pawn(this,Pawn.DEMINEUR,R.drawable.ic_demineur_violet));
                for(int i=0;i<8;i++) getPawnList().add(new Pawn(this,Pawn.ECLAIREUR,R.drawable.ic_eclaireur_violet));
                break;
            // Grey case, following the same order as the other colors.
            case Pawn.GREY:
                // STANDARD LIST
                getPawnList().add(new Pawn(this,Pawn.FLAG,R.drawable.ic_drapeau_gris));
                getPawnList().add(new Pawn(this,Pawn.MARECHAL,R.drawable.ic_marechal_gris));
                getPawnList().add(new Pawn(this,Pawn.GENERAL,R.drawable.ic_general_gris));
                getPawnList().add(new Pawn(this,Pawn.ESPION,R.drawable.ic_espion_gris));
                for(int i=0;i<6;i++) getPawnList().add(new Pawn(this,Pawn.BOMB,R.drawable.ic_bombe_gris));
                for(int i=0;i<2;i++) getPawnList().add(new Pawn(this,Pawn.COLONEL,R.drawable.ic_colonel_gris));
                for(int i=0;i<3;i++) getPawnList().add(new Pawn(this,Pawn.COMMANDANT,R.drawable.ic_major_gris));
                for(int i=0;i<4;i++) getPawnList().add(new Pawn(this,Pawn.CAPITAINE,R.drawable.ic_capitaine_gris));
                for(int i=0;i<4;i++) getPawnList().add(new Pawn(this,Pawn.LIEUTENANT,R.drawable.ic_lieutenant_gris));
                for(int i=0;i<4;i++) getPawnList().add(new Pawn(this,Pawn.SERGENT,R.drawable.ic_sergeant_gris));
                for(int i=0;i<5;i++) getPawnList().add(new Pawn(this,Pawn.DEMINEUR,R.drawable.ic_demineur_gris));
                for(int i=0;i<8;i++) getPawnList().add(new Pawn(this,Pawn.ECLAIREUR,R.drawable.ic_eclaireur_gris));
                break;
            // Pink case, following the same order as the other colors.
            case Pawn.PINK:
                // STANDARD LIST
                getPawnList().add(new Pawn(this,Pawn.FLAG,R.drawable.ic_drapeau_rose));
                getPawnList().add(new Pawn(this,Pawn.MARECHAL,R.drawable.ic_marechal_rose));
                getPawnList().add(new Pawn(this,Pawn.GENERAL,R.drawable.ic_general_rose));
                getPawnList().add(new Pawn(this,Pawn.ESPION,R.drawable.ic_espion_rose));
                for(int i=0;i<6;i++) getPawnList().add(new Pawn(this,Pawn.BOMB,R.drawable.ic_bombe_rose));
                for(int i=0;i<2;i++) getPawnList().add(new Pawn(this,Pawn.COLONEL,R.drawable.ic_colonel_rose));
                for(int i=0;i<3;i++) getPawnList().add(new Pawn(this,Pawn.COMMANDANT,R.drawable.ic_major_rose));
                for(int i=0;i<4;i++) getPawnList().add(new Pawn(this,Pawn.CAPITAINE,R.drawable.ic_capitaine_rose));
                for(int i=0;i<4;i++) getPawnList().add(new Pawn(this,Pawn.LIEUTENANT,R.drawable.ic_lieutenant_rose));
                for(int i=0;i<4;i++) getPawnList().add(new Pawn(this,Pawn.SERGENT,R.drawable.ic_sergeant_rose));
                for(int i=0;i<5;i++) getPawnList().add(new Pawn(this,Pawn.DEMINEUR,R.drawable.ic_demineur_rose));
                for(int i=0;i<8;i++) getPawnList().add(new Pawn(this,Pawn.ECLAIREUR,R.drawable.ic_eclaireur_rose));
                break;
            // Cyan is the last case. Any color code other than these ten leaves the switch with
            // the list unchanged.
            case Pawn.CYAN:
                // STANDARD LIST
                getPawnList().add(new Pawn(this,Pawn.FLAG,R.drawable.ic_drapeau_cyan));
                getPawnList().add(new Pawn(this,Pawn.MARECHAL,R.drawable.ic_marechal_cyan));
                getPawnList().add(new Pawn(this,Pawn.GENERAL,R.drawable.ic_general_cyan));
                getPawnList().add(new Pawn(this,Pawn.ESPION,R.drawable.ic_espion_cyan));
                for(int i=0;i<6;i++) getPawnList().add(new Pawn(this,Pawn.BOMB,R.drawable.ic_bombe_cyan));
                for(int i=0;i<2;i++) getPawnList().add(new Pawn(this,Pawn.COLONEL,R.drawable.ic_colonel_cyan));
                for(int i=0;i<3;i++) getPawnList().add(new Pawn(this,Pawn.COMMANDANT,R.drawable.ic_major_cyan));
                for(int i=0;i<4;i++) getPawnList().add(new Pawn(this,Pawn.CAPITAINE,R.drawable.ic_capitaine_cyan));
                for(int i=0;i<4;i++) getPawnList().add(new Pawn(this,Pawn.LIEUTENANT,R.drawable.ic_lieutenant_cyan));
                for(int i=0;i<4;i++) getPawnList().add(new Pawn(this,Pawn.SERGENT,R.drawable.ic_sergeant_cyan));
                for(int i=0;i<5;i++) getPawnList().add(new Pawn(this,Pawn.DEMINEUR,R.drawable.ic_demineur_cyan));
                for(int i=0;i<8;i++) getPawnList().add(new Pawn(this,Pawn.ECLAIREUR,R.drawable.ic_eclaireur_cyan));
                break;
        }
    }

    /**
     * Builds the 10-pawn roster used for every board size other than 10. It has one pawn of each
     * kind except lieutenant and sergent, which are absent. The bomb is appended last, so the flag
     * is at index 0, marechal 1, general 2, espion 3, colonel 4, commandant 5, capitaine 6,
     * demineur 7, eclaireur 8 and bomb 9.
     */
    protected void fillPawnListSmall() {
        // Switches on the same color field as fillPawnList, with the same ten cases and no
        // default, so both routines produce pawns for the same colors.
        switch (color) {
            // Every kind here is added exactly once, so the total is 10 in every color case.
            case Pawn.BLUE:
                // SMALL LIST
                getPawnList().add(new Pawn(this,Pawn.FLAG,R.drawable.ic_drapeau_bleu));
                getPawnList().add(new Pawn(this,Pawn.MARECHAL,R.drawable.ic_marechal_bleu));
                getPawnList().add(new Pawn(this,Pawn.GENERAL,R.drawable.ic_general_bleu));
                getPawnList().add(new Pawn(this,Pawn.ESPION,R.drawable.ic_espion_bleu));
                getPawnList().add(new Pawn(this,Pawn.COLONEL,R.drawable.ic_colonel_bleu));
                getPawnList().add(new Pawn(this,Pawn.COMMANDANT,R.drawable.ic_major_bleu));
                getPawnList().add(new Pawn(this,Pawn.CAPITAINE,R.drawable.ic_capitain_bleu));
                getPawnList().add(new Pawn(this,Pawn.DEMINEUR,R.drawable.ic_demineur_bleu));
                getPawnList().add(new Pawn(this,Pawn.ECLAIREUR,R.drawable.ic_eclaireur_bleu));
                // A single bomb, appended last, unlike the full roster where six bombs directly
                // follow the espion.
                getPawnList().add(new Pawn(this,Pawn.BOMB,R.drawable.ic_bombe_bleu));
                // The break ends the blue case at exactly 10 pawns. Without it, the red pawns
                // below would also be appended.
                break;
            // Red small roster, matching blue one for one with red images.
            case Pawn.RED:
                // SMALL LIST
                getPawnList().add(new Pawn(this,Pawn.FLAG,R.drawable.ic_drapeau_rouge));
                getPawnList().add(new Pawn(this,Pawn.MARECHAL,R.drawable.ic_marechal_rouge));
                getPawnList().add(new Pawn(this,Pawn.GENERAL,R.drawable.ic_general_rouge));
                getPawnList().add(new Pawn(this,Pawn.ESPION,R.drawable.ic_espion_rouge));
                getPawnList().add(new Pawn(this,Pawn.COLONEL,R.drawable.ic_colonel_rouge));
                getPawnList().add(new Pawn(this,Pawn.COMMANDANT,R.drawable.ic_major_rouge));
                getPawnList().add(new Pawn(this,Pawn.CAPITAINE,R.drawable.ic_capitaine_rouge));
                getPawnList().add(new Pawn(this,Pawn.DEMINEUR,R.drawable.ic_demineur_rouge));
                getPawnList().add(new Pawn(this,Pawn.ECLAIREUR,R.drawable.ic_eclaireur_rouge));
                getPawnList().add(new Pawn(this,Pawn.BOMB,R.drawable.ic_bombe_rouge));
                break;
            // Green small roster, in the same ten-slot order.
            case Pawn.GREEN:
                // SMALL LIST
                getPawnList().add(new Pawn(this,Pawn.FLAG,R.drawable.ic_drapeau_vert));
                getPawnList().add(new Pawn(this,Pawn.MARECHAL,R.drawable.ic_marechal_vert));
                getPawnList().add(new Pawn(this,Pawn.GENERAL,R.drawable.ic_general_vert));
                getPawnList().add(new Pawn(this,Pawn.ESPION,R.drawable.ic_espion_vert));
                getPawnList().add(new Pawn(this,Pawn.COLONEL,R.drawable.ic_colonel_vert));
                getPawnList().add(new Pawn(this,Pawn.COMMANDANT,R.drawable.ic_major_vert));
                getPawnList().add(new Pawn(this,Pawn.CAPITAINE,R.drawable.ic_capitaine_vert));
                getPawnList().add(new Pawn(this,Pawn.DEMINEUR,R.drawable.ic_demineur_vert));
                getPawnList().add(new Pawn(this,Pawn.ECLAIREUR,R.drawable.ic_eclaireur_vert));
                getPawnList().add(new Pawn(this,Pawn.BOMB,R.drawable.ic_bombe_vert));
                break;
            // Yellow small roster, in the same ten-slot order.
            case Pawn.YELLOW:
                // SMALL LIST
                getPawnList().add(new Pawn(this,Pawn.FLAG,R.drawable.ic_drapeau_jaune));
                getPawnList().add(new Pawn(this,Pawn.MARECHAL,R.drawable.ic_marechal_jaune));
                getPawnList().add(new Pawn(this,Pawn.GENERAL,R.drawable.ic_general_jaune));
                getPawnList().add(new Pawn(this,Pawn.ESPION,R.drawable.ic_espion_jaune));
                getPawnList().add(new Pawn(this,Pawn.COLONEL,R.drawable.ic_colonel_jaune));
                getPawnList().add(new Pawn(this,Pawn.COMMANDANT,R.drawable.ic_major_jaune));
                getPawnList().add(new Pawn(this,Pawn.CAPITAINE,R.drawable.ic_capitaine_jaune));
                getPawnList().add(new Pawn(this,Pawn.DEMINEUR,R.drawable.ic_demineur_jaune));
                getPawnList().add(new Pawn(this,Pawn.ECLAIREUR,R.drawable.ic_eclaireur_jaune));
                getPawnList().add(new Pawn(this,Pawn.BOMB,R.drawable.ic_bombe_jaune));
                break;
            // Black small roster, in the same ten-slot order.
            case Pawn.BLACK:
                // SMALL LIST
                getPawnList().add(new Pawn(this,Pawn.FLAG,R.drawable.ic_drapeau_noir));
                getPawnList().add(new Pawn(this,Pawn.MARECHAL,R.drawable.ic_marechal_noir));
                getPawnList().add(new Pawn(this,Pawn.GENERAL,R.drawable.ic_general_noir));
                getPawnList().add(new Pawn(this,Pawn.ESPION,R.drawable.ic_espion_noir));
                getPawnList().add(new Pawn(this,Pawn.COLONEL,R.drawable.ic_colonel_noir));
                getPawnList().add(new Pawn(this,Pawn.COMMANDANT,R.drawable.ic_major_noir));
                getPawnList().add(new Pawn(this,Pawn.CAPITAINE,R.drawable.ic_capitaine_noir));
                getPawnList().add(new Pawn(this,Pawn.DEMINEUR,R.drawable.ic_demineur_noir));
                getPawnList().add(new Pawn(this,Pawn.ECLAIREUR,R.drawable.ic_eclaireur_noir));
                getPawnList().add(new Pawn(this,Pawn.BOMB,R.drawable.ic_bombe_noir));
                break;
            // White small roster, in the same ten-slot order.
            case Pawn.WHITE:
                // SMALL LIST
                getPawnList().add(new Pawn(this,Pawn.FLAG,R.drawable.ic_drapeau_blanc));
                getPawnList().add(new Pawn(this,Pawn.MARECHAL,R.drawable.ic_marechal_blanc));
                getPawnList().add(new Pawn(this,Pawn.GENERAL,R.drawable.ic_general_blanc));
                getPawnList().add(new Pawn(this,Pawn.ESPION,R.drawable.ic_espion_blanc));
                getPawnList().add(new Pawn(this,Pawn.COLONEL,R.drawable.ic_colonel_blanc));
                getPawnList().add(new Pawn(this,Pawn.COMMANDANT,R.drawable.ic_major_blanc));
                getPawnList().add(new Pawn(this,Pawn.CAPITAINE,R.drawable.ic_capitaine_blanc));
                getPawnList().add(new Pawn(this,Pawn.DEMINEUR,R.drawable.ic_demineur_blanc));
                getPawnList().add(new Pawn(this,Pawn.ECLAIREUR,R.drawable.ic_eclaireur_blanc));
                getPawnList().add(new Pawn(this,Pawn.BOMB,R.drawable.ic_bombe_blanc));
                break;
            // Purple small roster, using the violet drawable ids.
            case Pawn.PURPLE:
                // SMALL LIST
                getPawnList().add(new Pawn(this,Pawn.FLAG,R.drawable.ic_drapeau_violet));
                getPawnList().add(new Pawn(this,Pawn.MARECHAL,R.drawable.ic_marechal_violet));
                getPawnList().add(new Pawn(this,Pawn.GENERAL,R.drawable.ic_general_violet));
                getPawnList().add(new Pawn(this,Pawn.ESPION,R.drawable.ic_espion_violet));
                getPawnList().add(new Pawn(this,Pawn.COLONEL,R.drawable.ic_colonel_violet));
                getPawnList().add(new Pawn(this,Pawn.COMMANDANT,R.drawable.ic_major_violet));
                getPawnList().add(new Pawn(this,Pawn.CAPITAINE,R.drawable.ic_capitaine_violet));
                getPawnList().add(new Pawn(this,Pawn.DEMINEUR,R.drawable.ic_demineur_violet));
                getPawnList().add(new Pawn(this,Pawn.ECLAIREUR,R.drawable.ic_eclaireur_violet));
                getPawnList().add(new Pawn(this,Pawn.BOMB,R.drawable.ic_bombe_violet));
                break;
            // Grey small roster, in the same ten-slot order.
            case Pawn.GREY:
                // SMALL LIST
                getPawnList().add(new Pawn(this,Pawn.FLAG,R.drawable.ic_drapeau_gris));
                getPawnList().add(new Pawn(this,Pawn.MARECHAL,R.drawable.ic_marechal_gris));
                getPawnList().add(new Pawn(this,Pawn.GENERAL,R.drawable.ic_general_gris));
                getPawnList().add(new Pawn(this,Pawn.ESPION,R.drawable.ic_espion_gris));
                getPawnList().add(new Pawn(this,Pawn.COLONEL,R.drawable.ic_colonel_gris));
                getPawnList().add(new Pawn(this,Pawn.COMMANDANT,R.drawable.ic_major_gris));
                getPawnList().add(new Pawn(this,Pawn.CAPITAINE,R.drawable.ic_capitaine_gris));
                getPawnList().add(new Pawn(this,Pawn.DEMINEUR,R.drawable.ic_demineur_gris));
                getPawnList().add(new Pawn(this,Pawn.ECLAIREUR,R.drawable.ic_eclaireur_gris));
                getPawnList().add(new Pawn(this,Pawn.BOMB,R.drawable.ic_bombe_gris));
                break;
            // Pink small roster, in the same ten-slot order.
            case Pawn.PINK:
                // SMALL LIST
                getPawnList().add(new Pawn(this,Pawn.FLAG,R.drawable.ic_drapeau_rose));
                getPawnList().add(new Pawn(this,Pawn.MARECHAL,R.drawable.ic_marechal_rose));
                getPawnList().add(new Pawn(this,Pawn.GENERAL,R.drawable.ic_general_rose));
                getPawnList().add(new Pawn(this,Pawn.ESPION,R.drawable.ic_espion_rose));
                getPawnList().add(new Pawn(this,Pawn.COLONEL,R.drawable.ic_colonel_rose));
                getPawnList().add(new Pawn(this,Pawn.COMMANDANT,R.drawable.ic_major_rose));
                getPawnList().add(new Pawn(this,Pawn.CAPITAINE,R.drawable.ic_capitaine_rose));
                getPawnList().add(new Pawn(this,Pawn.DEMINEUR,R.drawable.ic_demineur_rose));
                getPawnList().add(new Pawn(this,Pawn.ECLAIREUR,R.drawable.ic_eclaireur_rose));
                getPawnList().add(new Pawn(this,Pawn.BOMB,R.drawable.ic_bombe_rose));
                break;
            // Cyan is the last case here too. A color code outside these ten leaves the small
            // roster empty, just as it does for the full one.
            case Pawn.CYAN:
                // SMALL LIST
                getPawnList().add(new Pawn(this,Pawn.FLAG,R.drawable.ic_drapeau_cyan));              // FLAG
                getPawnList().add(new Pawn(this,Pawn.MARECHAL,R.drawable.ic_marechal_cyan));             // MARSHAL
                getPawnList().add(new Pawn(this,Pawn.GENERAL,R.drawable.ic_general_cyan));               // GENERAL
                getPawnList().add(new Pawn(this,Pawn.ESPION,R.drawable.ic_espion_cyan));                // SPY
                getPawnList().add(new Pawn(this,Pawn.COLONEL,R.drawable.ic_colonel_cyan));               // COLONEL
                getPawnList().add(new Pawn(this,Pawn.COMMANDANT,R.drawable.ic_major_cyan));                 // MAJOR
                getPawnList().add(new Pawn(this,Pawn.CAPITAINE,R.drawable.ic_capitaine_cyan));             // CAPTAIN
                getPawnList().add(new Pawn(this,Pawn.DEMINEUR,R.drawable.ic_demineur_cyan));              // DEMINING
                getPawnList().add(new Pawn(this,Pawn.ECLAIREUR,R.drawable.ic_eclaireur_cyan));             // SCOUT
                getPawnList().add(new Pawn(this,Pawn.BOMB,R.drawable.ic_bombe_cyan));                // BOMB
                break;
        }
    }

    /**
     * Renders the player as the decimal text of its color code; for example, if color held 3 the
     * result would be 3. No color name is looked up.
     */
    public String toString() {
        return ""+color;
    }

    /**
     * Replaces the roster reference without copying it and does nothing to the pawns themselves.
     * The constructor uses it to install the empty list before filling. Passing null would leave
     * later fill calls and getPawnList callers with a null list.
     */
    public void setPawnList(ArrayList<Pawn> pawnList) {
        this.pawnList = pawnList;
    }
}
