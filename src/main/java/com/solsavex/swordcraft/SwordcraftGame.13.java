package com.solsavex.swordcraft;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import java.util.ArrayList;

public class SwordcraftGame extends Thread {
    public enum GameEvent {
        None,

        TalkToCleric,
        TalkToBlacksmith,
        TalkToTrainer,
        TalkToPrevhero,
        TalkToWiseman,
        TalkToHunter,

        Count
    }

    public enum MonsterType {
        Cavebat, Goblin, Demon, Flamewasp, Troll, Heatslime, Warwyvern, Mantorok, Smoke, Snake, Spider, Spikedcat, Stonegolem, Ghost, Infected, Dragon,
        Lavabat, Icebat, Icegolem, Blizzard, Bloodworm, Viper, Wraith, Shade, Armadillo, DarkEntity, Lichking, DragonSubBoss,
        /**
         * The lair kings come after KingIndex, which acts as a marker, so code may rely on their
         * order relative to it.
         */
        KingIndex, KingTroll, KingSpider, KingOctopus, KingDemon, KingGoblin,       //Lair Kings

        Count
    }

    public enum SoundEffect {
        Blank,
        HeroAttack,
        MonsterAttack,
        MonsterDeath,
        Gold,
        Heal,
        LevelUp,
        DownStairs,
        UpStairs,
        Unlock,
        WarpOut,
        Select,
    }

    public enum TitleState {
        Initial,
        Continue,
        New,
        NewMode,
    }

    enum TransitionEffect {
        None,
        Out,
        In
    }

    enum TransitionState {
        None,
        RandomCaveDown,
        RandomCaveUp,
        Town,
        SpecialCave,
        Lair,
        Cave,
        Title,
        ActualTown,
    }

    /** Status of egg */
    public enum EggState {
        NotOwned,
        Carried,
        Placed,
        Hatched
    }
    public class Hero extends Sprite {
        public Hero() {
            x = 189; y = 315;
            level = 1; attack = 1; attackUpgrades = 0; defense = 0; defenseUpgrades = 0; healthMax = 40; health = healthMax; speed = 220; treasuresFound = 0;
            path = new ArrayList<Integer>();
            timePlayed = 0.0f;
            pathFinishedEvent = GameEvent.None;
            isAttacking = false;
            // The value -1 marks that no warp return point is set.
            warpReturnX = -1.0f; warpReturnY = -1.0f; warpReturnCave = -1;
            // Each per-cave array holds 10 entries, and randomCaveIndex is expected to index into
            // them.
            randomCaveDepth = new int[10];
            randomCaveDoorUnlocked = new int[10];
            randomCaveBossKilled = new boolean[10];
            lairKingSwayed = new boolean[10];
            hasSeenTile = new boolean[1];
            randomCaveIndex = 0;
            potions = 0; fangs = 0; potionStrength = 1;
            playthroughCount = 1;
            deaths = 0; kills = 0;
            poisonTime = 0.0f; fireTime = 0.0f; curseTime = 0.0f;
            carryingKey = false;
            curLair = 0;
            // There is one egg state slot per egg, 27 in all, and every one starts as NotOwned.
            eggState = new EggState[27];
            for (int i = 0; i < eggState.length; i++) {
                eggState[i] = EggState.NotOwned;
            }
            hasTalkedToBlackSmith = false;
            hasTalkedToTrainer = false;
            hasTalkedToWarpAmulet = false;
        }

        public boolean finishedIntro;
        public int attackUpgrades, defenseUpgrades;
        public boolean hasSword, hasArmor, hasAmulet, hasLantern, hasRing, hasCloak, hasCompass,
                hasHammer, hasPickaxe, hasFlippers, hasBoots, hasCrystal;
        public int treasuresFound;
        public ArrayList<Integer> path;
        public float timePlayed;
        public GameEvent pathFinishedEvent;
        public float keyx, keyy, keydestx, keydesty;
        public boolean isAttacking;
        public boolean killedDragon;
        public int swordPieces;
        public float warpReturnX;
        public float warpReturnY;
        public int warpReturnCave;
        public int[] randomCaveDepth;
        public int[] randomCaveDoorUnlocked;
        public boolean[] randomCaveBossKilled;
        public boolean[] lairKingSwayed;
        public boolean[] hasSeenTile;
        public int randomCaveIndex;
        public int potions;
        public int fangs, potionStrength;
        public int playthroughCount;
        public int deaths;
        public int kills;
        public float poisonTime;
        public float fireTime;
        public float curseTime;
        public boolean carryingKey;
        public int curLair;
        public EggState[] eggState;
        public boolean hasTalkedToBlackSmith;
        public boolean hasTalkedToTrainer;
        public boolean hasTalkedToWarpAmulet;
    }

    public Hero mHero;
    public float mViewportX, mViewportY;

    public class Monster extends Sprite {
        Monster() {
            type = MonsterType.Demon;
        }

        Monster(MonsterType t, Context c, int frameID0, int frameID1, String n, int lv, int maxHealth, int exp, int gold, float attackStrength) {
            type = t;
            level = lv;
            // Max health scales linearly with level, so level 0 would give 0, and the health bar
            // ratio below would then divide by zero.
            healthMax = maxHealth * lv;
            // Experience grows sublinearly with level; for example, exp 10 at level 8 gives
            // round(10 * 8^0.7), which is about 43.
            expWorth = Math.round(exp * (float)Math.pow(lv, 0.7f));
            goldWorth = Math.round(gold * (float)Math.pow(lv, 0.8f));
            // At level 1 the attack strength is truncated and not scaled; from level 2 on it is
            // scaled by 0.85 per level and rounded.
            if (lv == 1)
                attack = (int)attackStrength;
            else
                attack = Math.round(lv * attackStrength * 0.85f);

            // This reads mHero, so the hero must already exist before any monster is built with
            // this constructor.
            if (mHero.playthroughCount > 1) {
                // On later playthroughs attack is scaled by (playthroughCount - 1) * 1.1, so
                // playthrough 2 gives x1.1 and playthrough 3 gives x2.2. The int cast truncates
                // rather than rounds.
                attack = (int)(attack * ((mHero.playthroughCount - 1) * 1.1f));
                // On later playthroughs gold uses the smaller 0.7 exponent instead of 0.8, so
                // higher-level monsters give less gold than on the first run.
                goldWorth = Math.round(gold * (float)Math.pow(lv, 0.7f));
            }

            name = "Lv. " + lv + " " + n;
            speed = 80;
            labelTime = 0.0f;
            labelBounds = new Rect();

            // The label bounds are measured once with the same text size 20 that DrawLabel uses,
            // so the bar width matches the drawn text.
            Paint p = new Paint();
            p.setTextSize(20);
            p.getTextBounds(name, 0, name.length(), labelBounds);

            LoadFrame(c, 0, frameID0, 1.0f, 1.0f);
            LoadFrame(c, 1, frameID1, 1.0f, 1.0f);
        }

        public void DrawLabel(Canvas c, int xpos, int ypos) {
            if (labelTime > 0.0f) {
                int alpha = 0xFF;
                // While dying, the label fades with the damage flash timer, which is assumed to
                // run from 1 down to 0.
                if (state == Sprite.State.Dying)
                    alpha = (int)(damageFlashTime * 255);
                else if (labelTime <= 0.5f)     //fade out instead of instantly disappearing
                    alpha = (int)((labelTime / 0.5f) * 255);
                // The alpha value from 0 to 255 is shifted into the top byte so that adding it to
                // an RGB constant gives an ARGB color; for example, 128 becomes 0x80000000.
                alpha <<= 24;

                Paint p = new Paint();
                p.setTextSize(20);

                float labelY;
                // When the monster's bottom edge is above the hero, the label goes above the
                // monster; otherwise it goes below, so it stays on the side away from the hero.
                if (y + height - mViewportY < mHero.y - mViewportY)
                    labelY = y - labelBounds.bottom - 25;
                else
                    labelY = y + height + 20;

                // The text is drawn twice, first black and offset by 2 pixels as a drop shadow,
                // then white on top.
                p.setColor(0x000000 + alpha);
                c.drawText(name, x + 2 - mViewportX, labelY + 2 - mViewportY, p);
                p.setColor(0xFFFFFF + alpha);
                c.drawText(name, x - mViewportX, labelY - mViewportY, p);
                p.setStrokeWidth(2);
                p.setColor(0x333333 + alpha);
                c.drawLine(x - mViewportX, labelY + 10 + labelBounds.bottom - mViewportY, x + labelBounds.right - mViewportX, labelY + 10 + labelBounds.bottom - mViewportY, p);
                p.setColor(0xFF0000 + alpha);
                // The red health bar is drawn over the dark grey full-width line, with its length
                // in proportion to health / healthMax.
                c.drawLine(x - mViewportX, labelY + 10 + labelBounds.bottom - mViewportY, x + labelBounds.right * ((float)health / healthMax) - mViewportX, labelY + 10 + labelBounds.bottom - mViewportY, p);
            }
        }

        MonsterType type;
        String name;
        boolean visible;
        float labelTime;
        Rect labelBounds;
    }

}
