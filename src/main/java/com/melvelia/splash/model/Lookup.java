/*
 * Groups enumerations whose ordinals serve as integer score keys in Scorecard: eight styles,
 * twenty-four traits, four colours and three score types. Because scores store ordinals,
 * reordering constants changes the meaning of stored keys. The four groups each list three style
 * ordinals for one colour, and neighbouring groups share an end style, with the last wrapping back
 * to the first.
 */
package com.melvelia.splash.model;

public abstract class Lookup {

    public enum Style {

        INSPIRATION_DRIVEN,
        BIG_PICTURE_THINKING,
        EXTRAVERTED,
        OUTCOME_FOCUSSED,
        DISCIPLINE_DRIVEN,
        DOWN_TO_EARTH,
        INTROVERTED,
        PEOPLE_FOCUSSED;
        // 0,  1,  2,  3,   4,  5,  6,  7
    }

    /**
     * Scorecard takes traits three at a time in this order for one style each. For example,
     * TAKES_CHARGE (8) falls in the third triple and so counts toward EXTRAVERTED (2).
     */
    public enum Trait {

        ADAPTABLE,
        FLEXIBLE,
        SPONTANEOUS,
        CONCEPTUAL,
        IMAGINATIVE,
        RADICAL,
        SOCIABLE,
        DEMONSTRATIVE,
        TAKES_CHARGE,
        TOUGH,
        COMPETITIVE,
        LOGICAL,
        PURPOSEFUL,
        STRUCTURED,
        RELIABLE,
        PRACTICAL,
        EVIDENCE_BASED,
        CAUTIOUS,
        OBSERVING,
        MEASURED,
        INTIMATE,
        ACCOMMODATING,
        COLLABORATIVE,
        EMPATHETIC;
    }

    public enum Colour {

        YELLOW,
        RED,
        BLUE,
        GREEN
    }

    public enum Code {

        // "euo", "e", "u", "o", "eu"

        EUO,
        E,
        U,
        O,
        EU;
    }

    /**
     * Ordinals are COLOUR 0, ASPECT 1 and QUALITY 2. Scorecard's generation loop counts down from
     * QUALITY to COLOUR and relies on this order.
     */
    public enum ScoreType {

        COLOUR,
        ASPECT,
        QUALITY;

    }

    /**
     * The group at position n is used for the Colour with ordinal n, so this one, styles 0, 1 and
     * 2, goes with YELLOW.
     */
    public static int[] firstGroup = {
        Style.INSPIRATION_DRIVEN.ordinal(),
        Style.BIG_PICTURE_THINKING.ordinal(),
        Style.EXTRAVERTED.ordinal()};

    public static int[] secondGroup = {
        Style.EXTRAVERTED.ordinal(),
        Style.OUTCOME_FOCUSSED.ordinal(),
        Style.DISCIPLINE_DRIVEN.ordinal()};

    public static int[] thirdGroup = {
        Style.DISCIPLINE_DRIVEN.ordinal(),
        Style.DOWN_TO_EARTH.ordinal(),
        Style.INTROVERTED.ordinal()};

    /**
     * This group ends with style 0, closing the ring of shared styles.
     */
    public static int[] fourthGroup = {
        Style.INTROVERTED.ordinal(),
        Style.PEOPLE_FOCUSSED.ordinal(),
        Style.INSPIRATION_DRIVEN.ordinal()};

    /**
     * These are lower-case versions of the Code constant names, in the same order.
     */
    public static String[] codes = {
        "euo", "e", "u", "o", "eu"
    };

}
