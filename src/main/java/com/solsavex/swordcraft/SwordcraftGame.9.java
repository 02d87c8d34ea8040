package com.solsavex.swordcraft;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import java.util.Arrays;

public class SwordcraftGame extends Thread {

    public MapData mMap;
    public Hero mHero;
    public float mViewportX;
    public float mViewportY;

    private static int[] $SWITCH_TABLE$com$vile$swordcraft$Caves$TileSet;

    public int mCanvasTargetWidth;
    public int mCanvasTargetHeight;

    public float mGlowFactor;
    public float mAnimatedTileTime;
    public boolean mDrawTorchlight;


    public Point mVortexEnd;


    private Bitmap mGrassImage;
    private Bitmap mDeadGrassImage;
    private Bitmap mDeadTreeImage;
    private Bitmap mBushImage;
    private Bitmap mBushDarkImage;
    private Bitmap mWallDownImage;
    private Bitmap mMountainsImage;
    private Bitmap mWaterImage;
    private Bitmap mWater2Image;
    private Bitmap mLavaImage;
    private Bitmap mLava2Image;
    private Bitmap mTreasureImage;
    private Bitmap mTreasureBigImage;
    private Bitmap mPathImage;
    private Bitmap mLadderDownImage;
    private Bitmap mLadderUpImage;
    private Bitmap mLairImage;
    private Bitmap mDoorImage;
    private Bitmap mTownImage;
    private Bitmap mCaveImage;
    private Bitmap mCaveFinishedImage;
    private Bitmap mHammerImage;
    private Bitmap mBoulderImage;
    private Bitmap mVortexImage;
    private Bitmap mVortex2Image;
    private Bitmap mVortex3Image;
    private Bitmap mVortex4Image;
    private Bitmap mCrystalImage;
    private Bitmap mFangImage;
    private Bitmap mExitImage;
    private Bitmap mEggImage;
    private Bitmap mWisemanImage;
    private Bitmap mTrainerImage;
    private Bitmap mHealerImage;
    private Bitmap mHunterImage;
    private Bitmap mBlacksmithImage;
    private Bitmap mKeyImage;
    private Bitmap mPotionImage;
    private Bitmap mCloakImage;
    private Bitmap mEggHoleImage;
    private Bitmap mTomb2Image;
    private Bitmap mTombImage;
    private Bitmap mSnowImage;
    private Bitmap mSnowBushImage;
    private Bitmap mFlippersImage;
    private Bitmap mPickaxeImage;
    private Bitmap mMountainsRegularImage;
    private Bitmap mMountainWallDownImage;
    private Bitmap mPurpleWallDownImage;
    private Bitmap mLavaWallDownImage;
    private Bitmap mLavaBoulderImage;
    private Bitmap mBootsImage;
    private Bitmap mPrevheroImage;
    private Bitmap mLadderBossImage;
    private Bitmap mRingImage;

    public enum EggState {
        NotOwned,
        Carried,
        Placed,
        Hatched
    }



    static int[] sRayHitTiles = new int[64];
    static boolean[] sRayblocked = new boolean[80];

    private PointF[] mRaydirs;

    int[] mLightFalloff;


    /**
     * Picks the lower-wall image for the current cave's tile set. Dragon rooms always use the
     * default wall. The switch indexes $SWITCH_TABLE$com$vile$swordcraft$Caves$TileSet by the
     * tileSet ordinal, and cases 7 and 11 share the lava wall.
     */
    private Bitmap GetWallDownImage() {
        Bitmap result;
        if (IsDragonRoom()) {
            result = mWallDownImage;
        } else {
            switch ($SWITCH_TABLE$com$vile$swordcraft$Caves$TileSet()[mMap.mCurCave.tileSet.ordinal()]) {
                case 1: {
                    result = IsSecondQuest() ? mDeadTreeImage : mBushImage;
                    break;
                } case 2: {
                    result = mBushDarkImage;
                    break;
                } case 4: {
                    result = mTombImage;
                    break;
                } case 5: {
                    result = mSnowBushImage;
                    break;
                } case 6: {
                    result = mDeadTreeImage;
                    break;
                } case 7: {
                    result = mLavaWallDownImage;
                    break;
                } case 8: {
                    result = mMountainWallDownImage;
                    break;
                } case 9: {
                    result = mPurpleWallDownImage;
                    break;
                } case 10: {
                    result = mTomb2Image;
                    break;
                } case 11: {
                    result = mLavaWallDownImage;
                    break;
                } default: {
                    result = mWallDownImage;
                    break;
                }
            }
        }
        return result;
    }


    /**
     * Draws one map tile at screen coordinates. Most item tiles draw the floor first and then the
     * item on top, and pickups are hidden once the hero owns them. Only positions past the right
     * or bottom edge are culled; negative positions are still drawn.
     */
    public void DrawMapTile(char tile, Canvas canvas, float xpos, float ypos, Paint p)
    {

        if (xpos > mCanvasTargetWidth || ypos > mCanvasTargetHeight)
            return;


        switch(tile)
        {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case 'a':
            case 'b':
            case 'c':
            case 'd':
            case 'e':
            case 'f':
            case 'g':
            case 'h':
            case 'i':
            case 'j':
            case 'k':
            case 'l':
            case 'm':
            case 'n':
            case 'o':
            case 'p':
            case 'q':
            case 'r':
            case 's':
            case 't':
            case 'u':
            case 'v':
            case 'w':
            case 'x':
            case 'y':
            case 'z':

                // In cave 110, letter tiles stand for egg slots indexed from 'a'. The slot shows
                // an egg when placed, an empty hole until hatched, and only floor once hatched.
                if (mMap.mCurCaveIndex == 110)
                {
                    canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                    if (tile == 'a' && ((float) (mViewportY + ypos) / (float) mMap.TILEHEIGHT) == 6)
                    {
                        canvas.drawBitmap(mExitImage, xpos, ypos, p);
                    }
                    else if (mHero.eggState[tile - 'a'] == EggState.Placed)
                    {
                        canvas.drawBitmap(mEggImage, xpos, ypos, p);
                    }
                    else if (mHero.eggState[tile - 'a'] != EggState.Hatched)
                    {
                        canvas.drawBitmap(mEggHoleImage, xpos, ypos, p);
                    }
                }
                else if (IsInTown())
                {
                    // In town, a ground image is drawn first and then, on the same tile, a cave
                    // entrance, the exit for 'a', or floor again for 'j'. Digit tiles index
                    // randomCaveBossKilled by tile - '0', to show a finished cave once its boss is
                    // killed.
                    if (tile == '1' && IsSecondQuest())
                    {
                        canvas.drawBitmap(mGrassImage, xpos, ypos, p);
                    }
                    else if (tile == '3')
                    {
                        canvas.drawBitmap(mDeadGrassImage, xpos, ypos, p);
                    }
                    else if (tile == '4')
                    {
                        if (IsSecondQuest())
                          canvas.drawBitmap(mWaterImage, xpos, ypos, p);
                        else
                          canvas.drawBitmap(mSnowImage, xpos, ypos, p);
                    }
                    else if (tile == '6')
                    {
                        if (IsSecondQuest())
                            canvas.drawBitmap(mDeadGrassImage, xpos, ypos, p);
                        else
                            canvas.drawBitmap(mWaterImage, xpos, ypos, p);
                    }
                    else if (tile == '7')
                    {
                        if (IsSecondQuest())
                            canvas.drawBitmap(mSnowImage, xpos, ypos, p);
                        else
                            canvas.drawBitmap(mDeadGrassImage, xpos, ypos, p);
                    }
                    else if (tile == '9')
                    {
                        canvas.drawBitmap(mLavaImage, xpos, ypos, p);
                    }
                    else
                    {
                        canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                    }

                    if (tile == 'j')
                    {
                        canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                    }
                    else if (tile == 'a')
                    {
                        canvas.drawBitmap(mExitImage, xpos, ypos, p);
                    }
                    else
                    {
                        canvas.drawBitmap(mHero.randomCaveBossKilled[tile - '0'] ? mCaveFinishedImage : mCaveImage, xpos, ypos, p);
                    }
                }
                else
                {
                    canvas.drawBitmap(mExitImage, xpos, ypos, p);
                }
                break;
            case '#':
                canvas.drawBitmap(mMountainsRegularImage, xpos, ypos, p);
                break;
            case '-':
                if (IsSecondQuest())
                    canvas.drawBitmap(mGrassImage, xpos, ypos, p);
                else
                    canvas.drawBitmap(mDeadGrassImage, xpos, ypos, p);
                break;
            case '>':
                if (IsSecondQuest())
                    canvas.drawBitmap(mBushImage, xpos, ypos, p);
                else
                    canvas.drawBitmap(mDeadTreeImage, xpos, ypos, p);
                break;
            case '/':
                canvas.drawBitmap(GetWallDownImage(), xpos, ypos, p);
                break;
            case ',':
            case '&':
            case '`':
            case '.':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                break;

            case '=':
            case '?':
                canvas.drawBitmap(GetWallTopImage(), xpos, ypos, p);
                break;
            case ':':
                canvas.drawBitmap(mSnowBushImage, xpos, ypos, p);
                break;
            case '!':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mTreasureBigImage, xpos, ypos, p);
                break;
            case '$':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mTreasureImage, xpos, ypos, p);
                break;
            case '%':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mKeyImage, xpos, ypos, p);
                break;
            case '^':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                // In cave 114 at depth 1, the up ladder is drawn as the exit instead.
                if (mMap.mCurCaveIndex == 114 && mHero.randomCaveDepth[mHero.randomCaveIndex] == 1)
                {
                    canvas.drawBitmap(mExitImage, xpos, ypos, p);
                }
                else
                {
                    canvas.drawBitmap(mLadderUpImage, xpos, ypos, p);
                }
                break;
            case 'V':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mLadderDownImage, xpos, ypos, p);
                // The boss marker is overlaid on the down ladder only one level above the cave's
                // maximum depth, and only while monsters remain alive.
                if (mHero.randomCaveDepth[mHero.randomCaveIndex] == mMap.mCurCave.maxDepth - 1 && GetNumAliveMonsters() > 0)
                {
                    canvas.drawBitmap(mLadderBossImage, xpos, ypos, p);
                }
                break;
            case '*':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mLairImage, xpos, ypos, p);
                break;
            case '+':
                if (mMap.mCurCaveIndex == 110)
                {
                    canvas.drawBitmap(mPathImage, xpos, ypos, p);
                }
                else
                {
                    canvas.drawBitmap(mSnowImage, xpos, ypos, p);
                }
                break;
            case '@':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mDoorImage, xpos, ypos, p);
                break;
            case 'A':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                if (!mHero.hasHammer)
                {
                    canvas.drawBitmap(mHammerImage, xpos, ypos, p);
                }
                break;
            case 'B':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mBoulderImage, xpos, ypos, p);
                break;
            case 'C':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                if (!mHero.hasCrystal)
                    canvas.drawBitmap(mCrystalImage, xpos, ypos, p);
                break;
            case 'D':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mFangImage, xpos, ypos, p);
                break;
            case 'E':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mEggImage, xpos, ypos, p);
                break;
            case 'F':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                if (!mHero.hasFlippers)
                    canvas.drawBitmap(mFlippersImage, xpos, ypos, p);
                break;
            case 'G':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mWisemanImage, xpos, ypos, p);
                break;
            case 'H':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mHealerImage, xpos, ypos, p);
                break;
            case 'I':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                if (!mHero.hasCloak)
                    canvas.drawBitmap(mCloakImage, xpos, ypos, p);
                break;
            case 'J':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mTomb2Image, xpos, ypos, p);
                break;
            case 'K':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mBlacksmithImage, xpos, ypos, p);
                break;
            case 'L':
                // Animated tiles switch frames halfway through mAnimatedTileTime. This assumes
                // that value cycles through 0..1, as DrawVortex's quarter steps also do.
                canvas.drawBitmap(mAnimatedTileTime < 0.5f ? mLavaImage : mLava2Image, xpos, ypos, p);
                break;
            case 'M':
                canvas.drawBitmap(mMountainsImage, xpos, ypos, p);
                break;
            case 'N':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mTrainerImage, xpos, ypos, p);
                break;
            case 'O':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                if (!mHero.hasBoots)
                    canvas.drawBitmap(mBootsImage, xpos, ypos, p);
                break;
            case 'P':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                if (!mHero.hasPickaxe)
                    canvas.drawBitmap(mPickaxeImage, xpos, ypos, p);
                break;
            case 'Q':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mPotionImage, xpos, ypos, p);
                break;
            case 'R':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                if (!mHero.hasRing)
                    canvas.drawBitmap(mRingImage, xpos, ypos, p);
                break;
            case 'U':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mHunterImage, xpos, ypos, p);
                break;
            case 'W':
                canvas.drawBitmap(mAnimatedTileTime < 0.5f ? mWaterImage : mWater2Image, xpos, ypos, p);
                break;
            case 'X':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mLavaBoulderImage, xpos, ypos, p);
                break;
            case 'Y':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mTombImage, xpos, ypos, p);
                break;
            case '[':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mEggHoleImage, xpos, ypos, p);
                break;
            case '~':
                canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                canvas.drawBitmap(mTownImage, xpos, ypos, p);
                break;
            // The hero-before figure shows until the intro is finished; after that the tile is
            // plain floor.
            case 'Z':
                if (!mHero.finishedIntro)
                {
                    canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);
                    canvas.drawBitmap(mPrevheroImage, xpos, ypos, p);
                }
                else
                    canvas.drawBitmap(GetFloorImage(), xpos, ypos, p);

                break;

        }
    }

    /**
     * Picks one of four vortex frames by quarter of mAnimatedTileTime. Values of 0.75 and above,
     * including anything past 1, use the last frame.
     */
    private void DrawVortex(Canvas canvas, float x, float y)
    {
        Bitmap bmp;
        if (mAnimatedTileTime < 0.25f) bmp = mVortexImage;
        else if (mAnimatedTileTime < 0.5f) bmp = mVortex2Image;
        else if (mAnimatedTileTime < 0.75f) bmp = mVortex3Image;
        else bmp = mVortex4Image;
        canvas.drawBitmap(bmp, x, y, null);
    }

    /**
     * Draws only the tiles visible from the hero. The hero's tile is drawn first, then rings of
     * increasing distance are cast along mRaydirs. A ray stops at the first blocking tile, and
     * each tile is drawn once per frame.
     */
    private void RaycastDrawMapTiles(Canvas canvas) {
        Paint p = new Paint();

        int rayHitTileCount = 0;

        // glowFactor swings between -1 and 1. Only its magnitude is used below, so it dims by up
        // to 50 alpha twice per sine period.
        float glowFactor = (float)Math.sin(mGlowFactor * 1.5f);
        boolean inTown = IsInTown();

        // The hero's pixel position is truncated to int before dividing, so this is a whole-tile
        // index, not a rounded one.
        int heromapx = (int)mHero.x / mMap.TILEWIDTH;
        int heromapy = (int)mHero.y / mMap.TILEHEIGHT;
        float initx = mMap.TILEWIDTH * heromapx;
        float inity = mMap.TILEHEIGHT * heromapy;
        char tile = mMap.tileAt(initx, inity);
        float xpos = initx - mViewportX;
        float ypos = inity - mViewportY;
        // With torchlight off, the Paint alpha fades tiles by distance. With it on, tiles are
        // drawn at full opacity, presumably leaving the light effect to a separate pass.
        if (!mDrawTorchlight) p.setAlpha(255 - (int)Math.abs(50 * glowFactor));
        DrawMapTile(tile, canvas, xpos, ypos, p);

        // The vortex is drawn over the tile only in town. Cave 110 uses the fixed tile (17, 6);
        // other towns use mVortexEnd, which must be set before drawing there.
        if (inTown)
        {
            if (mMap.mCurCaveIndex == 110)
            {
                if (heromapx == 17 && heromapy == 6)
                    DrawVortex(canvas, xpos, ypos);
            }
            else
            {
                if (heromapx == mVortexEnd.x && heromapy == mVortexEnd.y)
                    DrawVortex(canvas, xpos, ypos);
            }

        }

        // Rays start from the centre of the hero's tile rather than its corner. This way, stepping
        // dist tiles along a unit direction lands inside the intended neighbouring tile.
        initx += mMap.TILEWIDTH_HALF;
        inity += mMap.TILEHEIGHT_HALF;

        // Both scratch arrays are static and shared by every instance. They must be cleared on
        // each call so hits and blocked rays from the previous frame do not carry over.
        // sRayblocked is indexed by ray, so mRaydirs must not have more than 80 entries.
        Arrays.fill(sRayHitTiles, 0);
        Arrays.fill(sRayblocked, false);

        // This is the light radius in rings. With 3, distances 1 and 2 are cast; with 4, distances
        // 1 to 3. The hero's own tile is drawn separately. mLightFalloff therefore needs at least
        // maxdist - 1 entries, since they are read at dist - 1.
        int maxdist = mMap.mCurCave.tileSet == Caves.TileSet.DarkCave || mMap.mCurCaveIndex == 108 ? 3 : 4;
        for (int dist = 1; dist < maxdist; ++dist)
        {

            // The per-ring alpha is dimmed by the same pulse as the centre tile, then clamped to
            // 0..255. For example, a falloff of 200 with glowFactor 0.5 gives 200 - 25 = 175.
            int alpha = mLightFalloff[dist-1];
            alpha -= (int)Math.abs(50 * glowFactor);
            if (alpha < 0) alpha = 0; else if (alpha > 255) alpha = 255;


            // A ring that ends up fully transparent is skipped entirely. Its tiles are then
            // neither drawn nor marked in hasSeenTile, and ray blocking is not updated for that
            // distance.
            if (alpha > 0) {
                if (!mDrawTorchlight) p.setAlpha(alpha);


                int i = 0;
                while (i < mRaydirs.length) {
                    if (sRayblocked[i]) {
                        ++i;
                        continue;
                    }

                    // The sample point is dist tile-lengths along ray i. Tile width and height are
                    // scaled separately, so non-square tiles still step one tile per unit.
                    float x = initx + mRaydirs[i].x * dist * mMap.TILEWIDTH;
                    float y = inity + mRaydirs[i].y * dist * mMap.TILEHEIGHT;
                    int tileIndex = mMap.tileIndex(x, y);
                    tile = mMap.tileAt(tileIndex);

                    // skip tiles another ray already drew at this or a nearer distance
                    boolean drawn = false;
                    for (int r = 0; r < rayHitTileCount; ++r) {
                        if (sRayHitTiles[r] == tileIndex) {
                            drawn = true;
                            break;
                        }
                    }

                    if (drawn) {
                        // A tile that another ray already drew can still end this ray. It is
                        // blocked when the tile is not walkable, unless it is one of the listed
                        // character or item tiles ('N', 'G', 'K', 'U', 'E', '[', 'H', 'Z'). A '/'
                        // directly below a '=' tile is also see-through. This keeps light passing
                        // those tiles the same way it does on first hit.
                        sRayblocked[i] = !mMap.walkable(tileIndex) && tile != 'N' && tile != 'G' && tile != 'K' && tile != 'U' && tile != 'E' && tile != '[' && tile != 'H' && tile != 'Z' && !(tile == '/' && mMap.tileAt(tileIndex - mMap.mCurCave.roomWidth) == '=');
                    } else {
                        sRayHitTiles[rayHitTileCount] = tileIndex;
                        if (rayHitTileCount < sRayHitTiles.length) ++rayHitTileCount;

                        // The sample point is snapped back to its tile's top-left corner. This
                        // keeps the tile drawn on the grid even though the ray point lies
                        // somewhere inside it.
                        int mapx = (int) (x / mMap.TILEWIDTH);
                        int mapy = (int) (y / mMap.TILEHEIGHT);

                        xpos = mMap.TILEWIDTH * mapx;
                        ypos = mMap.TILEHEIGHT * mapy;

                        DrawMapTile(tile, canvas, xpos - mViewportX, ypos - mViewportY, p);
                        // Seen state is recorded only for tiles actually drawn by a ray, never for
                        // the hero's own tile in this method.
                        mHero.hasSeenTile[tileIndex] = true;

                        if (inTown) {
                            if (mMap.mCurCaveIndex == 110) {
                                if (mapx == 17 && mapy == 6)
                                    DrawVortex(canvas, xpos - mViewportX, ypos - mViewportY);
                            } else {
                                if (mapx == mVortexEnd.x && mapy == mVortexEnd.y)
                                    DrawVortex(canvas, xpos - mViewportX, ypos - mViewportY);
                            }
                        }

                        // This is the same blocking rule as for an already drawn tile. It must be
                        // set after drawing, so a blocking tile is itself lit and only the tiles
                        // behind it along this ray are hidden.
                        sRayblocked[i] = !mMap.walkable(tileIndex) && tile != 'N' && tile != 'G' && tile != 'K' && tile != 'U' && tile != 'E' && tile != '[' && tile != 'H' && tile != 'Z' && !(tile == '/' && mMap.tileAt(tileIndex - mMap.mCurCave.roomWidth) == '=');
                    }
                    ++i;
                }
            }
        }
    }

}
