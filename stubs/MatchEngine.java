/**
 * STAND-IN for the real-time football engine, which is not rebuilt here. Every few hundred
 * milliseconds of play it decides one action of the side on the ball from GameCanvas.nextRandom()
 * and the two strengths (GameCanvas.teamInfo[side][0]): a pass, a lost ball, a foul (sometimes a
 * card), or a shot that is a goal, saved or wide. It fills what SquadMenu reads: the match
 * statistics, the goals and the career figures of the player's six starters.
 */
public final class MatchEngine {

    /** how long an event stays shown, in milliseconds */
    public static final int EVENT_MILLIS = 1500;

    /** event being shown (8 goal, 9 wide, 10 saved, 11 red card, 12 yellow card, 13 foul), or 0 */
    public static int event;
    /** side and starter slot of the man the event is about */
    public static int eventSide;
    public static int eventSlot;
    /** milliseconds the event is still shown */
    public static int eventMillis;
    /** side on the ball and the starter slot that has it (0 the goalkeeper, 5 the striker) */
    public static int ballSide;
    public static int ballSlot;
    /** where the ball is drawn, in pixels from the centre spot towards side 1's goal */
    public static int ballPosition;
    /** milliseconds to the next action */
    public static int actionMillis;
    /** roles of the opponent's six men (0 goalkeeper, 1 defender, 2 midfielder, 3 forward) */
    public static final int[] OPPONENT_ROLES = {0, 1, 1, 2, 2, 3};

    /**
     * The side named first in the score text kicks off.
     */
    public static void kickOff(int side) {
        ballSide = side;
        ballSlot = 3;
        event = 0;
        actionMillis = 0;
    }

    /**
     * Plays millis of the match.
     *
     * @return the event that starts now, or 0
     */
    public static int play(int millis) {
        int[] stats = SquadMenu.matchStats;
        stats[10 + ballSide] += millis;
        if ((eventMillis -= millis) <= 0) {
            event = 0;
        }
        if ((actionMillis -= millis) > 0) {
            return 0;
        }
        actionMillis = 250 + (GameCanvas.nextRandom() & 255);

        int attack = GameCanvas.teamInfo[ballSide][0];
        int defence = GameCanvas.teamInfo[1 - ballSide][0];
        int roll = GameCanvas.nextRandom() % 100;
        int started = 0;
        if (roll < 6) {
            // a foul by a defender; now and then a card
            int slot = 1 + GameCanvas.nextRandom() % 5;
            stats[6 + (1 - ballSide)]++;
            int card = GameCanvas.nextRandom() % 20;
            started = show(card == 0 ? 11 : (card < 5 ? 12 : 13), 1 - ballSide, slot);
        } else if (GameCanvas.nextRandom() % (attack + defence + 1) < defence >> 1) {
            // the ball is lost to the other side
            ballSide = 1 - ballSide;
            ballSlot = 1 + GameCanvas.nextRandom() % 3;
        } else if (roll < shotChance()) {
            started = shoot(attack, defence);
        } else {
            // a pass, usually forward
            stats[4 + ballSide]++;
            if (ballSide == 0) {
                GameCanvas.careerPasses[GameCanvas.matchRecords[0][ballSlot][32]]++;
            }
            ballSlot += roll < 80 ? 1 : -1;
            ballSlot = ballSlot < 1 ? 1 : (ballSlot > 5 ? 5 : ballSlot);
        }
        ballPosition = (ballSide == 0 ? 1 : -1) * (ballSlot * 22 - 66);
        return started;
    }

    /**
     * @return how often in a hundred the man on the ball shoots: forwards most, defenders never
     */
    private static int shotChance() {
        int role = ballSide == 0 ? GameCanvas.starterRoles[ballSlot] : OPPONENT_ROLES[ballSlot];
        return role == 3 ? 45 : (role == 2 && ballSlot >= 3 ? 25 : 0);
    }

    /**
     * A shot of the man on the ball; the defending goalkeeper then has the ball.
     */
    private static int shoot(int attack, int defence) {
        int[] stats = SquadMenu.matchStats;
        int side = ballSide;
        int slot = ballSlot;
        stats[2 + side]++;
        if (side == 0) {
            GameCanvas.shotCounts[GameCanvas.matchRecords[0][slot][32]]++;
        }
        int started;
        int chance = GameCanvas.nextRandom() % (attack + defence * 2 + 1);
        if (chance < attack >> 1) {
            stats[side]++;
            GameCanvas.teamInfo[side][4]++;
            GameCanvas.updateScoreText();
            started = show(8, side, slot);
        } else if (chance < attack) {
            if (side == 1) {
                GameCanvas.careerSaves[GameCanvas.matchRecords[0][0][32]]++;
            }
            started = show(10, 1 - side, 0);
        } else {
            started = show(9, side, slot);
        }
        ballSide = 1 - side;
        ballSlot = 0;
        return started;
    }

    private static int show(int what, int side, int slot) {
        event = what;
        eventSide = side;
        eventSlot = slot;
        eventMillis = EVENT_MILLIS;
        return what;
    }
}
