package com.solsavex.swordcraft;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import java.util.ArrayList;
import java.util.Arrays;

public class SwordcraftGame extends Thread {


    //
    // Inventory Strings
    //

    static String sInvLocation = "Location: ";

    static String sInvScore = "Score: ";

    static int sInvLastLevel = -1;
    static String sInvLevel;

    static int sInvLastExp = -1;
    static String sInvExp;

    static int sInvLastNext = -1;
    static String sInvNext;

    static int sInvLastAttack = -1;
    static String sInvAttack;

    static int sInvLastDefense = -1;
    static String sInvDefense;

    static int sInvLastKills = -1;
    static String sInvKills;

    static int sInvLastDeaths = -1;
    static String sInvDeaths;

    static int sInvLastPotionStr = -1;
    static String sInvPotionStr;


    //
    // Menu defines
    //

    public enum GameMode
    {
        Normal,
        Hardcore
    }

    public enum TitleState
    {
        Initial,
        Continue,
        New,
        NewMode
    }

    public int mFileIndex;


    //
    // Game state
    //

    public enum EggState
    {
        NotOwned,
        Carried,
        Placed,
        Hatched
    }

    public Hero mHero;
    public MapData mMap;
    public boolean mShowIntro;


    //
    // Title screen data
    //

    private Bitmap mTitleImage;
    public Point mTitleImageSize;

    private Bitmap mButtonImage;
    private Bitmap mButtonHighlightImage;
    public int mButtonImageWidthHalf;

    private Bitmap mCrystalImage;
    private Bitmap mCloakImage;
    private Bitmap mPickaxeImage;
    private Bitmap mAmuletImage;
    private Bitmap mFlippersImage;
    private Bitmap mRingImage;
    private Bitmap mBootsImage;
    private Bitmap mFangImage;
    private Bitmap mHammerImage;
    private Bitmap mDragonSwordImage1;
    private Bitmap mDragonSwordImage2;
    private Bitmap mDragonSwordImage3;
    private Bitmap mDragonSwordImage4;
    private Bitmap mEggImage;

    private Bitmap mStatusWindowImage;
    public Point mStatusWindowImageSize;

    public TitleState mTitleState;
    public GameMode mGameMode;

    public Point mStatusBarSize;

    public String mQueuedToast;
    public ArrayList<String> mDialogText;


    //
    // Canvas transform data
    //

    public int mCanvasTargetWidth;
    public int mCanvasTargetHeight;
    public float mCanvasScaleX;
    public float mCanvasScaleY;


    //
    // Touch input data
    //

    public Point mQueuedTitleScreenPress;
    public boolean mQueuedTitleScreenPressConfirm;


    //
    // Synchronization
    //

    public SurfaceHolder mSurfaceHolder;


    public enum SoundEffect
    {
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
        Select
    }

    private void DrawTitle(Canvas canvas, float delta)
    {
        canvas.save();

        // Draw background
        Rect src = new Rect(0, 0, mTitleImageSize.x, mTitleImageSize.y);
        Rect dest = new Rect(0, 0, mCanvasTargetWidth, mCanvasTargetHeight);
        canvas.drawBitmap(mTitleImage, src, dest, null);

        // Draw menu
        Paint p = new Paint();
        p.setTextSize(40.0f / mCanvasScaleY);
        p.setColor(0xFFFFCA9E);
        int yoffset = mCanvasTargetHeight - 240;
        // Moves text baselines to match the scaled font size. At scale 1 this is 0; at scale 2 the
        // text is 20px and ydelta is 20, raising each label by 20.
        int ydelta = 40 - (int)(40.0f / mCanvasScaleY);
        int x = mQueuedTitleScreenPress.x;
        int y = mQueuedTitleScreenPress.y;
        // The hit rectangles are 350px wide, centred, and stacked 100px apart from yoffset. These
        // match the button bitmaps drawn at yoffset -55, +45 and +145 below, and must move with
        // them.
        RectF option1Rect = new RectF(mCanvasTargetWidth / 2 - 175, yoffset - 50, mCanvasTargetWidth / 2 + 175, yoffset + 10);
        RectF option2Rect = new RectF(mCanvasTargetWidth / 2 - 175, yoffset + 50, mCanvasTargetWidth / 2 + 175, yoffset + 130);
        RectF option3Rect = new RectF(mCanvasTargetWidth / 2 - 175, yoffset + 150, mCanvasTargetWidth / 2 + 175, yoffset + 230);
        int pressedOption = -1;
        if (option1Rect.contains(x, y))
        {
            pressedOption = 0;
            if (mQueuedTitleScreenPressConfirm)
            {
                playSound(SoundEffect.Select.ordinal());

                try
                {
                    // The 200ms pause lets the select sound start before the screen changes. It
                    // runs on this thread, so rendering stalls for that time. An interrupt is
                    // ignored.
                    sleep(200);
                } catch (InterruptedException e)
                {
                }

                // Clearing the press and confirm flags and resetting the point to (0,0) makes one
                // release act exactly once. Otherwise the next frame would trigger the option
                // again.
                mQueuedTitleScreenPressConfirm = false;
                pressedOption = -1;
                mQueuedTitleScreenPress = new Point();

                // Initial moves to New or Continue. From New, a file index is chosen and
                // StartNewGame runs. From Continue, LoadGameState runs on the same slot, 0 to 2.
                if (mTitleState == TitleState.Initial)
                {
                    mTitleState = TitleState.New;
                } else if (mTitleState == TitleState.New)
                {
                    // Start a new game
                    mFileIndex = 0;
                    mGameMode = GameMode.Normal;
                    mShowIntro = true;
                    StartNewGame();
                } else if (mTitleState == TitleState.Continue)
                {
                    // Load an existing game
                    mFileIndex = 0;
                    LoadGameState();
                }
            }
        } else if (option2Rect.contains(x, y))
        {
            pressedOption = 1;
            if (mQueuedTitleScreenPressConfirm)
            {
                playSound(SoundEffect.Select.ordinal());

                try
                {
                    sleep(200);
                } catch (InterruptedException e)
                {
                }

                mQueuedTitleScreenPressConfirm = false;
                pressedOption = -1;
                mQueuedTitleScreenPress = new Point();

                if (mTitleState == TitleState.Initial)
                {
                    mTitleState = TitleState.Continue;
                } else if (mTitleState == TitleState.New)
                {
                    // Start a new game
                    mFileIndex = 1;
                    mGameMode = GameMode.Normal;
                    mShowIntro = true;
                    StartNewGame();
                } else if (mTitleState == TitleState.Continue)
                {
                    // Load an existing game
                    mFileIndex = 1;
                    LoadGameState();
                }
            }
        } else if (option3Rect.contains(x, y))
        {
            pressedOption = 2;
            if (mQueuedTitleScreenPressConfirm)
            {
                playSound(SoundEffect.Select.ordinal());

                try
                {
                    sleep(200);
                } catch (InterruptedException e)
                {
                }

                mQueuedTitleScreenPressConfirm = false;
                pressedOption = -1;
                mQueuedTitleScreenPress = new Point();

                if (mTitleState == TitleState.Initial)
                {
                    // Buy full game
                    SendShowMarketplaceMessage();
                }
                else if (mTitleState == TitleState.New)
                {
                    // Start a new game
                    mFileIndex = 2;
                    mGameMode = GameMode.Normal;
                    mShowIntro = true;
                    StartNewGame();
                }
                else if (mTitleState == TitleState.Continue)
                {
                    // Load an existing game
                    mFileIndex = 2;
                    LoadGameState();
                }
            }
        } else
        {
            // A release outside every button is discarded so it cannot confirm a later press.
            mQueuedTitleScreenPressConfirm = false;
        }

        int buttonxoffset = mCanvasTargetWidth / 2 - mButtonImageWidthHalf;
        p.setTextAlign(Paint.Align.CENTER);
        if (mTitleState == TitleState.Initial)
        {
            canvas.drawBitmap(pressedOption == 0 ? mButtonHighlightImage : mButtonImage, buttonxoffset, yoffset - 55, null);
            canvas.drawText("New Game", mCanvasTargetWidth / 2, yoffset - ydelta, p);
            canvas.drawBitmap(pressedOption == 1 ? mButtonHighlightImage : mButtonImage, buttonxoffset, yoffset + 45, null);
            canvas.drawText("Continue", mCanvasTargetWidth / 2, yoffset + 100 - ydelta, p);
            canvas.drawBitmap(pressedOption == 2 ? mButtonHighlightImage : mButtonImage, buttonxoffset, yoffset + 145, null);
            p.setTextSize(34.0f / mCanvasScaleY);
            canvas.drawText("Buy Full Game", mCanvasTargetWidth / 2, yoffset + 200 - ydelta, p);
            p.setTextSize(40.0f / mCanvasScaleY);
        } else if (mTitleState == TitleState.New || mTitleState == TitleState.Continue)
        {
            canvas.drawBitmap(pressedOption == 0 ? mButtonHighlightImage : mButtonImage, buttonxoffset, yoffset - 55, null);
            canvas.drawText("File 1", mCanvasTargetWidth / 2, yoffset - ydelta, p);
            canvas.drawBitmap(pressedOption == 1 ? mButtonHighlightImage : mButtonImage, buttonxoffset, yoffset + 45, null);
            canvas.drawText("File 2", mCanvasTargetWidth / 2, yoffset + 100 - ydelta, p);
            canvas.drawBitmap(pressedOption == 2 ? mButtonHighlightImage : mButtonImage, buttonxoffset, yoffset + 145, null);
            canvas.drawText("File 3", mCanvasTargetWidth / 2, yoffset + 200 - ydelta, p);
        } else
        {
            // Only two buttons are drawn in this state, yet option3Rect still takes presses. The
            // NewMode branch also takes no action when a button is pressed.
            canvas.drawBitmap(pressedOption == 0 ? mButtonHighlightImage : mButtonImage, buttonxoffset, yoffset - 55, null);
            canvas.drawText("Normal", mCanvasTargetWidth / 2, yoffset - ydelta, p);
            canvas.drawBitmap(pressedOption == 1 ? mButtonHighlightImage : mButtonImage, buttonxoffset, yoffset + 45, null);
            canvas.drawText("Hardcore", mCanvasTargetWidth / 2, yoffset + 100 - ydelta, p);
        }

        // Clear pending dialog
        mDialogText.clear();
    }

    private String GetFormattedGameTime()
    {
        // Splits timePlayed seconds into h:mm:ss. For example, 3725.4 gives h=1, m=2, s=5, shown
        // as "1:02:05". Hours are not zero-padded and can grow past two digits.
        Integer s = (int)mHero.timePlayed % 60, m = ((int)(mHero.timePlayed / 60.0f)) % 60, h = (int)(mHero.timePlayed / 3600.0);
        String time = new String();
        time += h.toString() + ":";
        if (m < 10) time += "0";
        time += m.toString() + ":";
        if (s < 10) time += "0";
        time += s.toString();
        return time;
    }

    private void DrawInventory(Canvas canvas, float delta)
    {
        canvas.save();
        canvas.drawColor(0x55000000);

        // Draw the status bar at the top of the screen.
        DrawStatusBar(canvas, delta);

        Paint paint = new Paint();
        paint.setTextSize(26.0f);

        // Draw status column
        int yPos = mStatusBarSize.y + 60;
        Rect src = new Rect(0, 0, mStatusWindowImageSize.x, mStatusWindowImageSize.y);
        Rect dest = new Rect(20, yPos - 20, mCanvasTargetWidth - 20, mCanvasTargetHeight / 2 + 40);
        canvas.drawBitmap(mStatusWindowImage, src, dest, null);
        paint.setColor(0xFFE2C285);
        canvas.drawText("STATUS", 60, yPos - 10, paint);
        paint.setColor(0xFFFFFFFF);
        yPos += 40;
        // The sInvLast* fields cache each label string and rebuild it only when the value changes.
        // They start at -1 so the first draw always builds the string. A real value of -1 would
        // leave the label null and throw in drawText.
        if (mHero.level != sInvLastLevel)
        {
            sInvLastLevel = mHero.level;
            sInvLevel = "Level: " + mHero.level;
        }
        canvas.drawText(sInvLevel, 50, yPos, paint);
        canvas.drawText("Time: " + GetFormattedGameTime(), mCanvasTargetWidth / 2, yPos, paint);
        yPos += 50;
        if (mHero.exp != sInvLastExp)
        {
            sInvLastExp = mHero.exp;
            sInvExp = "Exp: " + mHero.exp;
        }
        canvas.drawText(sInvExp, 50, yPos, paint);
        // Experience still needed to reach the next level, for example GetXpForLevel(6)=500 with
        // exp 420 shows "Next In: 80". This is recomputed each frame but only reformatted when it
        // changes.
        int next = GetXpForLevel(mHero.level + 1) - mHero.exp;
        if (next != sInvLastNext)
        {
            sInvLastNext = next;
            sInvNext = "Next In: " + next;
        }
        canvas.drawText(sInvNext, mCanvasTargetWidth / 2, yPos, paint);
        yPos += 50;
        if (mHero.attack != sInvLastAttack)
        {
            sInvLastAttack = mHero.attack;
            sInvAttack = "Attack: " + mHero.attack;
        }
        canvas.drawText(sInvAttack, 50, yPos, paint);
        if (mHero.defense != sInvLastDefense)
        {
            sInvLastDefense = mHero.defense;
            sInvDefense = "Defense: " + mHero.defense;
        }
        canvas.drawText(sInvDefense, mCanvasTargetWidth / 2, yPos, paint);
        yPos += 50;
        if (mHero.kills != sInvLastKills)
        {
            sInvLastKills = mHero.kills;
            sInvKills = "Kills: " + mHero.kills;
        }
        canvas.drawText(sInvKills, 50, yPos, paint);
        if (mHero.deaths != sInvLastDeaths)
        {
            sInvLastDeaths = mHero.deaths;
            sInvDeaths = "Deaths: " + mHero.deaths;
        }
        canvas.drawText(sInvDeaths, mCanvasTargetWidth / 2, yPos, paint);
        yPos += 50;
        if (mHero.potionStrength != sInvLastPotionStr)
        {
            sInvLastPotionStr = mHero.potionStrength;
            // potionStrength is shown scaled by 100, so 0.25 is displayed as 25.0 (a float, since
            // the product is not truncated).
            sInvPotionStr = "Potion Strength: " + (mHero.potionStrength * 100);
        }
        canvas.drawText(sInvPotionStr, 50, yPos, paint);
        yPos += 50;
        if (IsInTown())
        {
            // Tile coordinates come from dividing pixel position by tile size and truncating. Cave
            // index 110 is labeled Town; any other index for which IsInTown() is true is labeled
            // Overworld.
            canvas.drawText(sInvLocation + (mMap.mCurCaveIndex == 110 ? "Town" : "Overworld") + " (" + (int)(mHero.x / mMap.TILEWIDTH) + ", " + (int)(mHero.y / mMap.TILEHEIGHT) + ")", 50, yPos, paint);
        }
        else if (mMap.mCurCaveIndex == 106)
        {
            canvas.drawText(sInvLocation + "Goblin Den (" + (int)(mHero.x / mMap.TILEWIDTH) + ", " + (int)(mHero.y / mMap.TILEHEIGHT) + ")", 50, yPos, paint);
        } else
        {
            // Indexes randomCaveDepth with randomCaveIndex, so that index must be in range
            // whenever the hero is outside town and outside cave 106.
            canvas.drawText(sInvLocation + "Floor " + mHero.randomCaveDepth[mHero.randomCaveIndex] + " (" + (int)(mHero.x / mMap.TILEWIDTH) + ", " + (int)(mHero.y / mMap.TILEHEIGHT) + ")", 50, yPos, paint);
        }

        if (mGameMode == GameMode.Hardcore)
        {
            yPos += 50;
            canvas.drawText(sInvScore + CalcHardcoreScore(), 50, yPos, paint);
        }

        // Draw inventory box
        yPos = mCanvasTargetHeight / 2 + 70;
        dest = new Rect(20, yPos, mCanvasTargetWidth - 20, mCanvasTargetHeight - 20);
        canvas.drawBitmap(mStatusWindowImage, src, dest, null);
        paint.setColor(0xFFE2C285);
        canvas.drawText("ITEMS", 60, yPos + 10, paint);
        paint.setColor(0xFFFFFFFF);

        // Four icon columns across the width less 100px of margin. When xPos reaches width - 100
        // the row wraps back to x=50 and moves down 100px.
        int xSpacing = (mCanvasTargetWidth - 100) / 4;
        int ySpacing = 100;
        int xPos = 50;
        yPos += 50;
        if (mHero.hasAmulet)
        {
            canvas.drawBitmap(mAmuletImage, xPos, yPos, paint);
            xPos += xSpacing;
            if (xPos >= mCanvasTargetWidth - 100)
            {
                xPos = 50;
                yPos += ySpacing;
            }
        }
        if (mHero.hasPickaxe)
        {
            canvas.drawBitmap(mPickaxeImage, xPos, yPos, paint);
            xPos += xSpacing;
            if (xPos >= mCanvasTargetWidth - 100)
            {
                xPos = 50;
                yPos += ySpacing;
            }
        }
        if (mHero.hasCrystal)
        {
            canvas.drawBitmap(mCrystalImage, xPos, yPos, paint);
            xPos += xSpacing;
            if (xPos >= mCanvasTargetWidth - 100)
            {
                xPos = 50;
                yPos += ySpacing;
            }
        }
        if (mHero.hasCloak)
        {
            canvas.drawBitmap(mCloakImage, xPos, yPos, paint);
            xPos += xSpacing;
            if (xPos >= mCanvasTargetWidth - 100)
            {
                xPos = 50;
                yPos += ySpacing;
            }
        }
        if (mHero.hasFlippers)
        {
            canvas.drawBitmap(mFlippersImage, xPos, yPos, paint);
            xPos += xSpacing;
            if (xPos >= mCanvasTargetWidth - 100)
            {
                xPos = 50;
                yPos += ySpacing;
            }
        }
        if (mHero.hasRing)
        {
            canvas.drawBitmap(mRingImage, xPos, yPos, paint);
            xPos += xSpacing;
            if (xPos >= mCanvasTargetWidth - 100)
            {
                xPos = 50;
                yPos += ySpacing;
            }
        }
        if (mHero.hasBoots)
        {
            canvas.drawBitmap(mBootsImage, xPos, yPos, paint);
            xPos += xSpacing;
            if (xPos >= mCanvasTargetWidth - 100)
            {
                xPos = 50;
                yPos += ySpacing;
            }
        }
        if (mHero.hasHammer)
        {
            canvas.drawBitmap(mHammerImage, xPos, yPos, paint);
            xPos += xSpacing;
            if (xPos >= mCanvasTargetWidth - 100)
            {
                xPos = 50;
                yPos += ySpacing;
            }
        }
        if (mHero.swordPieces > 0)
        {
            switch (mHero.swordPieces)
            {
                case 1:
                    canvas.drawBitmap(mDragonSwordImage1, xPos, yPos, paint);
                    break;
                case 2:
                    canvas.drawBitmap(mDragonSwordImage2, xPos, yPos, paint);
                    break;
                case 3:
                    canvas.drawBitmap(mDragonSwordImage3, xPos, yPos, paint);
                    break;
                default:
                    canvas.drawBitmap(mDragonSwordImage4, xPos, yPos, paint);
                    break;
            }
            xPos += xSpacing;
            if (xPos >= mCanvasTargetWidth - 100)
            {
                xPos = 50;
                yPos += ySpacing;
            }
        }
        if (mHero.fangs > 0)
        {
            canvas.drawBitmap(mFangImage, xPos, yPos, paint);
            // The count label is drawn only for more than one fang, centred in the icon's column
            // cell.
            if (mHero.fangs > 1)
            {
                canvas.drawText("x " + mHero.fangs, xSpacing / 2 + xPos, yPos + 50, paint);
            }
            xPos += xSpacing;
            if (xPos >= mCanvasTargetWidth - 100)
            {
                xPos = 50;
                yPos += ySpacing;
            }
        }
        // A single egg icon is shown for the first carried egg
        for (int i = 0; i < 27; i++)
        {
            if (mHero.eggState[i] == EggState.Carried)
            {
                canvas.drawBitmap(mEggImage, xPos, yPos, paint);
                xPos += xSpacing;
                if (xPos >= mCanvasTargetWidth - 100)
                {
                    xPos = 50;
                    yPos += ySpacing;
                }
                break;
            }
        }

        canvas.restore();
    }

    static float[] sLetterWidths = new float[256];

    /**
     * Wraps text to fit mCanvasTargetWidth - 100 at 29px text and queues it in mDialogText.
     * Explicit '\n' characters always force a break. DrawTitle clears this queue every frame, so
     * dialogs queued on the title screen are dropped.
     */
    public void ShowDialog(String text)
    {
        // Account for newlines explicitly present in the text,
        // but also create new lines if necessary using spaces.
        // Add the result to the list of queued dialog text.
        Arrays.fill(sLetterWidths, 0.0f);
        Paint paint = new Paint();
        paint.setTextSize(29.0f);
        paint.getTextWidths(text, sLetterWidths);
        // begin marks the start of the current output line, and lastWhitespacePos the last space
        // or newline seen. A break always cuts at that whitespace, never in the middle of a word.
        int begin = 0, lastWhitespacePos = 0;
        float lineWidth = 0, maxLineWidth = mCanvasTargetWidth - 100;
        String finalText = new String();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == ' ' || c == '\n')
            {
                lastWhitespacePos = i;
            }
            // sLetterWidths[i] is 0 for any index past 255, because getTextWidths fills one width
            // per char and the array holds 256. So longer text adds nothing to the width and is
            // never wrapped after that point.
            lineWidth += sLetterWidths[i];
            if (lineWidth >= maxLineWidth || c == '\n')
            {
                // Append portion from text[begin] to text[lastWhitespacePos] and add a newline
                finalText += text.substring(begin, lastWhitespacePos) + "\n";
                begin = lastWhitespacePos + 1;
                // Carries the overflow into the next line instead of resetting to zero. The
                // characters after lastWhitespacePos are not counted again, so the next line's
                // width only approximates its real width.
                lineWidth -= maxLineWidth;
            }
        }
        finalText += text.substring(begin);

        mDialogText.add(finalText);
    }

    public void ShowMonsterEggDialog(char monsterType)
    {
        // monsterType must be a lowercase letter, since 'a' maps to index 0. A letter past the end
        // of eggState throws. 'p' has no name case, so it gives the text " egg..." or "Baby ".
        EggState state = mHero.eggState[monsterType - 'a'];
        // NotOwned and Carried eggs show nothing; only placed or hatched eggs get a dialog.
        if (state == EggState.Hatched || state == EggState.Placed)
        {
            String name = "";
            switch (monsterType)
            {
                case 'a':
                    name = "Cave Bat";
                    break;
                case 'b':
                    name = "Goblin";
                    break;
                case 'c':
                    name = "Demon";
                    break;
                case 'd':
                    name = "Wasp";
                    break;
                case 'e':
                    name = "Troll";
                    break;
                case 'f':
                    name = "Octopus";
                    break;
                case 'g':
                    name = "War Wyvern";
                    break;
                case 'h':
                    name = "Cyclops";
                    break;
                case 'i':
                    name = "Smoke";
                    break;
                case 'j':
                    name = "Snake";
                    break;
                case 'k':
                    name = "Spider";
                    break;
                case 'l':
                    name = "Panther";
                    break;
                case 'm':
                    name = "Stone Golem";
                    break;
                case 'n':
                    name = "Ghost";
                    break;
                case 'o':
                    name = "Infected";
                    break;
                case 'q':
                    name = "Lava Bat";
                    break;
                case 'r':
                    name = "Frost Bat";
                    break;
                case 's':
                    name = "Ice Golem";
                    break;
                case 't':
                    name = "Blizzard";
                    break;
                case 'u':
                    name = "Blood Worm";
                    break;
                case 'v':
                    name = "Viper";
                    break;
                case 'w':
                    name = "Wraithling";
                    break;
                case 'x':
                    name = "Shade";
                    break;
                case 'y':
                    name = "Armadillo";
                    break;
                case 'z':
                    name = "Dark Entity";
                    break;
            }
            // A placed egg names the monster ("Goblin egg..."); a hatched one gives "Baby Goblin".
            ShowDialog(state == EggState.Placed ? (name + " egg...") : ("Baby " + name));
        }
    }

    public void ShowToast(String text)
    {
        mQueuedToast = text;
    }

    /**
     * Touch coordinates are divided by the canvas scale into the target space the rectangles use.
     * The press is stored under the surface-holder lock that the render thread shares.
     */
    public void HandleTitleScreenPress(float x, float y)
    {
        synchronized (mSurfaceHolder)
        {
            float f = x / mCanvasScaleX;
            float f2 = y / mCanvasScaleY;
            mQueuedTitleScreenPress = new Point((int)f, (int)f2);
        }
    }

    /**
     * Only marks that the last press was released. DrawTitle acts on it next frame if that press
     * fell inside a button.
     */
    public void HandleTitleScreenRelease()
    {
        synchronized (mSurfaceHolder)
        {
            mQueuedTitleScreenPressConfirm = true;
        }
    }

}
