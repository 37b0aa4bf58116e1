/*
 * Runs a full-screen MIDP game canvas: a frame loop on its own thread, key tracking, 16.16
 * fixed-point math, sprite sheet loading and drawing, bitmap-font text layout, sound playback and
 * a soft-key bar. The constructor makes the canvas current and publishes it through the static
 * instance, which the static loaders and sound code depend on. initGame must run before the loop,
 * because it allocates the key arrays, the font and the root surface. run() then calls onUpdate,
 * renderFrame, onLateUpdate and endKeyFrame once per frame, and those hooks plus
 * drawSoftKeyLabels, getSoftKeyLabel and canDraw are what subclasses override. Sprite drawing
 * needs loadSpriteData, then addImageRef and refreshImages, and playback needs loadSounds, with
 * all of that state held in static fields shared by every caller.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    /**
     * Last pause state that run() acted on; comparing it with paused lets the loop react once per
     * pause or resume transition.
     */
    public static boolean lastPaused;
    public static boolean paused;
    public static boolean stopped;
    public static int screenWidth = 128;
    public static int screenHeight = 160;
    public static int halfScreenHeight = screenHeight / 2;
    public int softKeyHeight;
    public int marginX;
    public int marginBottom;
    public DrawSurface rootSurface;
    public static MIDlet midlet;
    public static GameScreen instance;
    public static Display display;
    public long currentTime;
    public int frameCount;
    public String softKeyLabels[] = new String[ 2 ];
    public int softKeyCodes[] = new int[ 2 ];
    /**
     * Shared scratch rectangle in [x0, y0, x1, y1] order, overwritten by getSpriteBounds,
     * getSpriteWidth, getSpriteHeight and drawSprite, so a caller must copy what it needs before
     * calling any of them again.
     */
    public static int tmpBounds[] = new int[ 5 ];
    public static int tmpRect[] = new int[ 5 ];
    public static Random random;
    // Quarter-wave sine table in 16.16 fixed point.
    private static final int SIN_TABLE[] =
    {
        0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020, 
        30893, 33692, 36409, 39039, 41575, 44011, 46340, 48558, 50660, 52639, 
        54491, 56212, 57797, 59243, 60547, 61705, 62714, 63571, 64276, 64826, 
        65220, 65457, 65536
    };
    /**
     * Number of 32-step segments between the 33 table entries, each covering one 32nd of a quarter
     * turn.
     */
    private static final int SIN_TABLE_LAST = SIN_TABLE.length - 1;
    public static final int KEY_CODES[] =
    {
        Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM8
    };
    /**
     * Multiples of 51472, an eighth of the 411776 full turn: index 4 is 0, index 7 is one eighth,
     * and index 0 is five eighths.
     */
    public static final int ANGLE_STEPS[] =
    {
        257360, 308832, 360304, 205888, 0, 154416, 102944, 51472
    };
    /**
     * Filled in the static block with steps 1, 3, 4 and 6, which are six, four, zero and two
     * eighths of a turn, matching KEY_CODES and GAME_ACTIONS by position.
     */
    public static final int KEY_ANGLES[];
    public static final int GAME_ACTIONS[];
    public static final int ACTION_ANGLES[];
    /**
     * vecX and vecY are outputs of computeCosSin, and angle is the output of setAngle; all three
     * are shared statics, so a second call overwrites the first result.
     */
    public static int angle;
    public static int vecX;
    public static int vecY;
    /**
     * Three four-slot key arrays where 0 marks an empty slot: held keys stay until release,
     * pressed keys collect this frame's presses, and lastPressedKeys is the copy that frame
     * queries read.
     */
    public int heldKeys[];
    public int pressedKeys[];
    public int lastPressedKeys[];
    /**
     * Set by a release of key code 0 and cleared by the next release; while set, startSound
     * refuses to play.
     */
    public static boolean zeroKeyPending;
    public static String imageNames[];
    public static int imageSizes[];
    /**
     * Image indices sorted by file size, largest first, which sets the order refreshImages loads
     * in.
     */
    public static int imageOrder[];
    /**
     * Per-sheet use counts; a sheet's image is kept only while its count is above zero.
     */
    public static byte imageRefCounts[];
    public static Image images[];
    public static short spriteCounts[];
    public static short spriteFrames[][];
    /**
     * Per-sheet records of composite sprites, with their part triples flattened into spriteParts.
     */
    public static short spriteComposites[][];
    public static short spriteParts[][];
    public static boolean imagesLoaded = false;
    public short sprites[][][];
    /**
     * Cleared by paintFrame and never read in this class.
     */
    public int resetCounter;
    public static String resourceNames[];
    public static boolean soundEnabled = true;
    public static boolean soundMuted = false;
    private static byte soundData[][];
    private static String soundNames[];
    private static ByteArrayInputStream soundStreams[];
    private static Player player;
    private static boolean soundsLoaded = false;
    private static boolean soundActive = false;
    private static int playingSound = -1;
    private static long lastSoundTime = -1L;
    /**
     * Number of upcoming renderFrame calls to skip; hideNotify sets it to 3.
     */
    public int skipFrames;
    public long deltaTime;
    public long lastTime;
    /**
     * Stack of saved soft-key states, each an Object[] of two labels and two Integer codes.
     */
    public Stack softKeyStack;

    public GameScreen(MIDlet owner)
    {
        // The false argument leaves key events enabled, which keyPressed and keyReleased rely on.
        super(false);
        marginX = 0;
        marginBottom = 0;
        resetCounter = 0;
        skipFrames = 0;
        deltaTime = 0L;
        lastTime = 0L;
        softKeyStack = new Stack();
        setFullScreenMode(true);
        instance = this;
        midlet = owner;
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
    }

    /**
     * Sets stopped so the run loop ends and calls notifyDestroyed, then releases the current
     * player.
     */
    public static final void releaseGame()
    {
        instance.stopGame();
        instance.releaseSound();
    }

    public static final int nextRandom()
    {
        return random.nextInt();
    }

    /**
     * Uniform value in [0, i) by rejection: k is masked to non-negative, and when k lies in the
     * final partial block of size i, k - j + i - 1 overflows to negative and a new k is drawn. Any
     * i of 0 or below returns 0.
     */
    public static final int randomInt(int i)
    {
        int j = 0;
        if(i > 0)
        {
            int k;
            do
            {
                k = nextRandom() & 0x7fffffff;
                j = k % i;
            } while((k - j + i - 1) < 0);
        }
        return j;
    }

    /**
     * Evaluates a parabola in 16.16 fixed point that is 0 at x = 0 and x = width and reaches peak
     * at x = width/2. For width = 131072 (2.0), peak = 65536 (1.0) and x = 65536, slope becomes
     * 131072, curve becomes -65536, and the result is 65536.
     */
    public static final int fixedParabola(int x, int width, int peak)
    {
        int slope = fixedDiv(peak, width);
        slope <<= 2;
        int curve = -fixedDiv(slope, width);
        int result = fixedMul(curve, x);
        result += slope;
        result = fixedMul(result, x);
        return result;
    }

    /**
     * Integer division rounded toward negative infinity, because fixedMod's result is never
     * negative: -7 and 2 give mod 1, then (-8) / 2 = -4.
     */
    public static final int fixedFloorDiv(int i, int j)
    {
        return (i - fixedMod(i, j)) / j;
    }

    /**
     * Remainder moved into [0, j) for positive j, so negative inputs wrap around; the long
     * arithmetic keeps Integer.MIN_VALUE % -1 from overflowing.
     */
    public static final int fixedMod(int i, int j)
    {
        int k = (int)((long)i % j);
        if(k < 0)
            k += j;
        return k;
    }

    /**
     * Maps value linearly from the range [start, end] onto [from, to] without clamping, so values
     * outside [start, end] extrapolate. When either range is empty the result is from, which also
     * prevents division by zero. For example, from=0, to=100, start=0, end=18 and value=9 give 50.
     */
    public static final int interpolate(int from, int to, int start, int end, int value)
    {
        int result = from;
        int range = to - from;
        int span = end - start;
        if(range != 0 && span != 0)
        {
            long scaled = (long)range * (value - start);
            long offset = scaled / span;
            result += (int)offset;
        }
        return result;
    }

    /**
     * Returns i + j/k in 16.16 fixed point; if k is 0, fixedDiv divides by zero and throws
     * ArithmeticException.
     */
    public static final int fixedAddRatio(int i, int j, int k)
    {
        return intToFixed(i) + fixedDiv(intToFixed(j), intToFixed(k));
    }

    /**
     * Shifts into 16.16 format, returning 0 rather than a saturated value when the result does not
     * fit in an int, so integers outside roughly plus or minus 32767 collapse to 0.
     */
    public static final int intToFixed(int i)
    {
        long l = (long)i << 16;
        if(l <= Integer.MAX_VALUE && l >= Integer.MIN_VALUE)
            return (int)l;
        else
            return 0;
    }

    public static final int fixedToInt(int i)
    {
        return i >> 16;
    }

    /**
     * Out-of-range values become 0, not the nearest limit, and every fixed-point multiply and
     * divide inherits this.
     */
    public static final int toIntOrZero(long l)
    {
        if(l <= Integer.MAX_VALUE && l >= Integer.MIN_VALUE)
            return (int)l;
        else
            return 0;
    }

    /**
     * Adding 32768, half of one unit, before the shift rounds the 32-bit fraction to nearest
     * instead of truncating.
     */
    public static final int fixedMul(int i, int j)
    {
        long l = (long)i * j;
        l += 32768L;
        l >>= 16;
        return toIntOrZero(l);
    }

    /**
     * Truncates toward zero, and a zero divisor throws ArithmeticException from the long division.
     */
    public static final int fixedDiv(int i, int j)
    {
        long l = (long)i << 16;
        l /= j;
        return toIntOrZero(l);
    }

    /**
     * Eight Newton iterations starting from (i + 1.0) / 2 in 16.16 fixed point. For i = 262144
     * (4.0) the guesses run 2.5, 2.05 and so on toward 131072 (2.0). The shift applies to the
     * whole sum because + binds tighter than >>.
     */
    public static final int fixedSqrt(int i)
    {
        int j = i + 65536 >> 1;
        for(int k = 0; k < 8; k++)
            j = j + fixedDiv(i, j) >> 1;

        return j;
    }

    /**
     * Estimates the length as max + min * 5/16 using shifts: min is added, then min/2 and min/4
     * are taken off and min/16 is added back. For (30, 40) that gives 70 - 15 - 7 + 1 = 49,
     * against an exact 50.
     */
    public static final int approxHypot(int i, int j)
    {
        if(i < 0)
            i = -i;
        if(j < 0)
            j = -j;
        int k = i;
        if(j < i)
            k = j;
        i += j;
        i -= k >> 1;
        i -= k >> 2;
        i += k >> 4;
        return i;
    }

    public static final void copyVector3(int out[], int src[])
    {
        out[ 0 ] = src[ 0 ];
        out[ 1 ] = src[ 1 ];
        out[ 2 ] = src[ 2 ];
    }

    public static final void addVector2(int out[], int a[], int b[])
    {
        out[ 0 ] = a[ 0 ] + b[ 0 ];
        out[ 1 ] = a[ 1 ] + b[ 1 ];
    }

    public static final void subVector2(int out[], int a[], int b[])
    {
        out[ 0 ] = a[ 0 ] - b[ 0 ];
        out[ 1 ] = a[ 1 ] - b[ 1 ];
    }

    public static final void subVector3(int out[], int a[], int b[])
    {
        out[ 0 ] = a[ 0 ] - b[ 0 ];
        out[ 1 ] = a[ 1 ] - b[ 1 ];
        out[ 2 ] = a[ 2 ] - b[ 2 ];
    }

    public static final void scaleVector2(int out[], int v[], int i)
    {
        out[ 0 ] = fixedMul(v[ 0 ], i);
        out[ 1 ] = fixedMul(v[ 1 ], i);
    }

    public static final void rotateVector90(int out[], int v[])
    {
        int i = v[ 0 ];
        out[ 0 ] = -v[ 1 ];
        out[ 1 ] = i;
    }

    public static final int dotProduct(int a[], int b[])
    {
        return fixedMul(a[ 0 ], b[ 0 ]) + fixedMul(a[ 1 ], b[ 1 ]);
    }

    public static final void polarToVector(int out[], int i, int j)
    {
        computeCosSin(i, j);
        out[ 0 ] = vecX;
        out[ 1 ] = vecY;
    }

    public static final int vectorAngle(int v[])
    {
        return fixedAtan2(v[ 0 ], v[ 1 ]);
    }

    public static final int vectorLength(int v[])
    {
        return approxHypot(v[ 0 ], v[ 1 ]);
    }

    /**
     * Both squares go through fixedMul, so components above about 181.0 give squares that fall to
     * 0.
     */
    public static final int vectorLengthSquared(int v[])
    {
        int i = v[ 0 ];
        i = fixedMul(i, i);
        int j = v[ 1 ];
        j = fixedMul(j, j);
        return i + j;
    }

    public static final void lerpVector3(int out[], int from[], int to[], int start, int end, int value)
    {
        for(int i = 0; i < 3; i++)
            out[ i ] = interpolate(from[ i ], to[ i ], start, end, value);

    }

    // Angles are 16.16 fixed-point radians; 411776 is a full turn.
    public static final int fixedSin(int i)
    {
        // Folds the angle into one quarter turn: the second half turn is shifted back and the sign
        // is flipped, then angles past a quarter turn are mirrored around it.
        i = fixedMod(i, 411776);
        int sign = 1;
        if(i > 205888)
        {
            i -= 205888;
            sign = -1;
        }
        if(i > 102944)
            i = 205888 - i;
        int segmentStart = 0;
        // Searches for the segment holding i, whose bounds are segmentStart and segmentEnd, and
        // interpolates between its two table entries. At an eighth of a turn (51472), segment 15
        // ends exactly at 51472, so the result is SIN_TABLE[16], which is 46340.
        for(int segment = 0; segment < SIN_TABLE_LAST; segment++)
        {
            int segmentEnd = (102944 * (segment + 1)) / SIN_TABLE_LAST;
            if(i >= segmentStart && i <= segmentEnd)
                return interpolate(SIN_TABLE[ segment ], SIN_TABLE[ segment + 1 ], segmentStart, segmentEnd, i) * sign;
            segmentStart = segmentEnd;
        }

        return 0;
    }

    public static final int fixedCos(int i)
    {
        // Cosine is the sine shifted forward a quarter turn.
        return fixedSin(i + 102944);
    }

    /**
     * Returns the angle of the vector (x, y) in 16.16 radians, with 0x80000000 marking the zero
     * vector as having no angle. Taking absolute values folds the vector into one quadrant, and the
     * folds are recorded in sweep (the sweep direction) and base (the base angle, plus or minus a
     * quarter turn). Checks: (1.0, 0) gives 0 and (0, 1.0) gives 102944.
     */
    public static final int fixedAtan2(int x, int y)
    {
        if(x == 0 && y == 0)
            return 0x80000000;
        int sweep = -1;
        int base = 102944;
        if(x < 0)
        {
            sweep = 1;
            x = -x;
        }
        if(y < 0)
        {
            sweep = -sweep;
            base = -base;
            y = -y;
        }
        // lastCross and cross are a cross-product-like term y*sin(t) - x*cos(t), evaluated at
        // successive table angles t.
        int lastCross = fixedMul(y, SIN_TABLE[ 0 ]) - fixedMul(x, SIN_TABLE[ SIN_TABLE_LAST ]);
        for(int segment = 0; segment < SIN_TABLE_LAST; segment++)
        {
            int cross = fixedMul(y, SIN_TABLE[ segment + 1 ]) - fixedMul(x, SIN_TABLE[ SIN_TABLE_LAST - 1 - segment ]);
            // A sign change from at most zero to at least zero means the vector's angle lies in
            // this segment, and interpolating the crossing at 0 gives the angle.
            if(lastCross <= 0 && cross >= 0)
            {
                int fromAngle = base + ((sweep * 102944 * segment) / SIN_TABLE_LAST);
                int toAngle = base + ((sweep * 102944 * (segment + 1)) / SIN_TABLE_LAST);
                return interpolate(fromAngle, toAngle, lastCross, cross, 0);
            }
            lastCross = cross;
        }

        return 0x80000000;
    }

    public static final int normalizeAngle(int i)
    {
        return fixedMod(i, 411776);
    }

    /**
     * Converts an angle into a count out of j steps per turn. With truncate set, the count is
     * truncated. Otherwise a half unit is added before dividing so the count rounds, and % j wraps
     * a full turn back to 0. A quarter turn with j = 8 gives 2 either way.
     */
    public static final int scaleAngle(int i, int j, boolean truncate)
    {
        if(truncate)
            return (i * j) / 411776;
        else
            return ((i * j + 205888) / 411776) % j;
    }

    /**
     * Numeric keys 2, 4, 6 and 8 take priority over game actions, and 0x80000000, the same
     * no-angle marker fixedAtan2 uses, means no direction is held.
     */
    public final int getDirectionAngle()
    {
        for(int i = 0; i < KEY_CODES.length; i++)
            if(isKeyHeld(KEY_CODES[ i ]))
                return normalizeAngle(KEY_ANGLES[ i ]);

        for(int i = 0; i < GAME_ACTIONS.length; i++)
            if(isGameActionHeld(GAME_ACTIONS[ i ]))
                return normalizeAngle(ACTION_ANGLES[ i ]);

        return 0x80000000;
    }

    public static final void setAngle(int i, int j)
    {
        angle = fixedAtan2(i, j);
    }

    /**
     * Writes the polar vector of length j at angle i into the shared vecX and vecY.
     */
    public static final void computeCosSin(int i, int j)
    {
        vecX = fixedMul(j, fixedCos(i));
        vecY = fixedMul(j, fixedSin(i));
    }

    /**
     * Rectangles are [x0, y0, x1, y1]. An axis where rect holds 0 for both coordinates counts as
     * empty and is copied from other, so a zeroed rect starts a union; otherwise the axes are
     * widened to cover both.
     */
    public static final void unionRect(int rect[], int other[])
    {
        if(0 == rect[ 0 ] && 0 == rect[ 2 ])
        {
            rect[ 0 ] = other[ 0 ];
            rect[ 2 ] = other[ 2 ];
        } else
        {
            rect[ 0 ] = Math.min(rect[ 0 ], other[ 0 ]);
            rect[ 2 ] = Math.max(rect[ 2 ], other[ 2 ]);
        }
        if(0 == rect[ 1 ] && 0 == rect[ 3 ])
        {
            rect[ 1 ] = other[ 1 ];
            rect[ 3 ] = other[ 3 ];
        } else
        {
            rect[ 1 ] = Math.min(rect[ 1 ], other[ 1 ]);
            rect[ 3 ] = Math.max(rect[ 3 ], other[ 3 ]);
        }
    }

    /**
     * Arrays are [x, y, radius]; the distance comes from approxHypot, and circles that exactly
     * touch do not count as overlapping.
     */
    public static final boolean circlesOverlap(int a[], int b[])
    {
        if(approxHypot(a[ 0 ] - b[ 0 ], a[ 1 ] - b[ 1 ]) >= a[ 2 ] + b[ 2 ])
            return false;
        else
            return true;
    }

    /**
     * Tests the rectangle against the circle's bounding square, not the circle itself, so a corner
     * of that square can report an overlap.
     */
    public static final boolean rectOverlapsCircle(int rect[], int circle[])
    {
        if(Math.max(rect[ 0 ], circle[ 0 ] - circle[ 2 ]) >= Math.min(rect[ 2 ], circle[ 0 ] + circle[ 2 ]))
            return false;
        if(Math.max(rect[ 1 ], circle[ 1 ] - circle[ 2 ]) >= Math.min(rect[ 3 ], circle[ 1 ] + circle[ 2 ]))
            return false;
        else
            return true;
    }

    public static final boolean rectsIntersect(int a[], int b[])
    {
        return intersectRect(a, b, null);
    }

    /**
     * Writes the intersection to out, when out is given, even when it is empty; edges that only
     * touch return false.
     */
    public static final boolean intersectRect(int a[], int b[], int out[])
    {
        int i = Math.max(a[ 0 ], b[ 0 ]);
        int j = Math.max(a[ 1 ], b[ 1 ]);
        int k = Math.min(a[ 2 ], b[ 2 ]);
        int l = Math.min(a[ 3 ], b[ 3 ]);
        if(out != null)
        {
            out[ 0 ] = i;
            out[ 1 ] = j;
            out[ 2 ] = k;
            out[ 3 ] = l;
        }
        if(i >= k || j >= l)
            return false;
        else
            return true;
    }

    public static final int getRed(int i)
    {
        return i >> 16 & 0xff;
    }

    public static final int getGreen(int i)
    {
        return i >> 8 & 0xff;
    }

    public static final int getBlue(int i)
    {
        return i >> 0 & 0xff;
    }

    public static final int packRgb(int i, int j, int k)
    {
        return (i & 0xff) << 16 | (j & 0xff) << 8 | (k & 0xff) << 0;
    }

    public static final int lerpColor(int from, int to, int start, int end, int value)
    {
        int red = interpolate(getRed(from), getRed(to), start, end, value);
        int green = interpolate(getGreen(from), getGreen(to), start, end, value);
        int blue = interpolate(getBlue(from), getBlue(to), start, end, value);
        return packRgb(red, green, blue);
    }

    /**
     * The argument is not used here.
     */
    public static final Font defaultFont(int i)
    {
        return Font.getDefaultFont();
    }

    public final void loadFonts()
        throws IOException
    {
        BitmapFont.load(getClass().getResourceAsStream("/fnt.all"), 3);
    }

    /**
     * i is not used; the height comes from the current BitmapFont, or is 0 when no font is loaded.
     */
    public static final int getFontHeight(int i)
    {
        if(BitmapFont.current != null)
            return BitmapFont.current.getHeight();
        else
            return 0;
    }

    public static final int getTextWidth(int i, String s)
    {
        return BitmapFont.current.charsWidth(s.toCharArray(), 0, s.length());
    }

    /**
     * Greedy word wrap to a pixel width, where i is not used. lineStart marks the line start,
     * lastSpace the last space seen and lineWidth the running width. Running pos up to length
     * makes an extra '\n' at the end, which flushes the last line.
     */
    public static final Vector wrapText(String s, int i, int width)
    {
        Vector lines = new Vector();
        int lineStart = 0;
        int lastSpace = 0;
        int lineWidth = 0;
        int length = s.length();
        int pos = 0;
        while(pos <= length)
        {
            boolean lineEnds = false;
            char c = '\n';
            if(pos < length)
                c = s.charAt(pos);
            if(c == ' ')
                lastSpace = pos;
            if(c == '\n')
                lineEnds = true;
            else
            if((lineWidth += BitmapFont.current.charWidth(c)) > width)
                lineEnds = true;
            // A line ends at the last space when there is one, otherwise at the current character,
            // which then starts the next line. A space or newline at the break is skipped, and the
            // text is trimmed. An empty string yields one empty line.
            if(lineEnds)
            {
                if(lastSpace == lineStart || c == '\n')
                    lastSpace = pos;
                if(lastSpace != lineStart)
                    pos = lastSpace;
                if(c == '\n' || c == ' ')
                    pos++;
                lines.addElement(s.substring(lineStart, lastSpace).trim());
                lineStart = pos;
                lastSpace = pos;
                lineWidth = 0;
                continue;
            }
            pos++;
        }

        return lines;
    }

    public static final void drawText(DrawSurface surface, String s, int style, int x, int y, int anchor, 
            int colour)
    {
        int fontStyle = style;
        // Three specific values of colour pick font style 1, 0 or 2; any other value leaves style
        // as given.
        switch(colour)
        {
        case 16764006: 
            fontStyle = 1;
            break;

        case 16777215: 
            fontStyle = 0;
            break;

        case 0:
            fontStyle = 2;
            break;
        }
        int textWidth = BitmapFont.current.charsWidth(s.toCharArray(), 0, s.length());
        int textHeight = BitmapFont.current.getHeight();
        // The anchor bits move the point to the text's top-left corner, which the string is then
        // drawn from.
        if((anchor & Graphics.HCENTER) != 0)
            x -= textWidth / 2;
        if((anchor & Graphics.RIGHT) != 0)
            x -= textWidth;
        if((anchor & Graphics.VCENTER) != 0)
            y -= textHeight / 2;
        if((anchor & Graphics.BOTTOM) != 0)
            y -= textHeight;
        BitmapFont.current.drawString(fontStyle, surface, s, 0, s.length(), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The extra last argument is not used.
     */
    public static final void drawTextWithExtra(DrawSurface surface, String s, int style, int x, int y, int anchor, 
            int colour, int extra)
    {
        drawText(surface, s, style, x, y, anchor, colour);
    }

    public static final String formatString(String s, Object args[])
    {
        String result = new String(s);
        if(null == args)
            return result;
        // Goes from the highest index down so that %1 is not replaced inside %10 before %10
        // itself. Only the first occurrence of each marker is replaced. "%1 of %2" with {3, 5}
        // becomes "3 of 5".
        for(int i = args.length - 1; i >= 0; i--)
        {
            String marker = "%" + (i + 1);
            int index = result.indexOf(marker);
            if(index >= 0)
            {
                String rest = result.substring(index + marker.length());
                String value = null == args[ i ] ? "null" : args[ i ].toString();
                result = result.substring(0, index) + value + rest;
            }
        }

        return result;
    }

    public static final void drawTextLinesWithExtra(DrawSurface surface, Vector lines, int style, int x, int y, int anchor, 
            int colour, int extra)
    {
        drawTextLines(surface, lines, style, x, y, anchor, colour);
    }

    /**
     * Aligns the whole block vertically: for centring, the top line moves up by half the block
     * height minus half a line, and each line is then drawn one font height lower than the one
     * before.
     */
    public static final void drawTextLines(DrawSurface surface, Vector lines, int style, int x, int y, int anchor, 
            int colour)
    {
        int blockHeight = BitmapFont.current.getHeight() * lines.size();
        if((anchor & Graphics.VCENTER) != 0)
            y = (y - blockHeight / 2) + BitmapFont.current.getHeight() / 2;
        if((anchor & Graphics.BOTTOM) != 0)
            y = (y - blockHeight) + BitmapFont.current.getHeight();
        for(int line = 0; line < lines.size(); line++)
            drawText(surface, (String)lines.elementAt(line), style, x, y + line * BitmapFont.current.getHeight(), anchor, colour);

    }

    public final void allocateKeyArrays()
    {
        heldKeys = new int[ 4 ];
        pressedKeys = new int[ 4 ];
        lastPressedKeys = new int[ 4 ];
    }

    /**
     * Must run once per frame after the update: this frame's presses become what wasKeyPressed and
     * wasGameActionPressed report, until the next call.
     */
    public final void endKeyFrame()
    {
        System.arraycopy(pressedKeys, 0, lastPressedKeys, 0, 4);
        clearKeyArray(pressedKeys);
    }

    public final void clearKeyArray(int keys[])
    {
        for(int i = 0; i < 4; i++)
            keys[ i ] = 0;

    }

    public final void clearAllKeys()
    {
        clearKeyArray(heldKeys);
        clearKeyArray(pressedKeys);
        clearKeyArray(lastPressedKeys);
    }

    /**
     * The numeric key 5 is recorded as -5 outside state 20; codes -8 and -10 are dropped entirely.
     */
    public final void keyPressed(int i)
    {
        // Key 5 acts as the select key except in state 20.
        if(i == KEY_NUM5 && Game.state != 20)
            i = -5;
        if(-8 == i)
            return;
        if(-10 == i)
            return;
        // Soft-key codes go through pressKey only while that slot has a label; addKey rejects
        // duplicates, so the same code is not stored twice.
        if(null != softKeyLabels[ 0 ] && i == -202)
            pressKey(-202);
        if(null != softKeyLabels[ 1 ] && i == -203)
            pressKey(-203);
        addKey(heldKeys, i);
        addKey(pressedKeys, i);
        onKeyInput(i);
    }

    public final void keyReleased(int i)
    {
        // A release of key code 0 stops sound, pauses when the state is 39 and sets the pending
        // flag. The next release of any key resumes the game, clears the flag, resumes sound and
        // is then processed normally.
        if(zeroKeyPending)
        {
            resumeGame();
            zeroKeyPending = false;
            updateSound(false);
        } else
        if(i == 0)
        {
            updateSound(true);
            if(Game.state == 39)
            {
                pauseGame();
                renderFrame();
            }
            zeroKeyPending = true;
            return;
        }
        if(i == KEY_NUM5 && Game.state != 20)
            i = -5;
        removeKey(heldKeys, i);
    }

    public final boolean containsKey(int keys[], int i)
    {
        for(int j = 0; j < 4; j++)
            if(keys[ j ] == i)
                return true;

        return false;
    }

    /**
     * getGameAction throws IllegalArgumentException for codes the device does not map, such as the
     * negative soft-key codes, and such a key counts as not matching.
     */
    public final boolean containsGameAction(int keys[], int i)
    {
        for(int j = 0; j < 4; j++)
            try
            {
                if(keys[ j ] != 0 && getGameAction(keys[ j ]) == i)
                    return true;
            }
            catch(IllegalArgumentException e) { }

        return false;
    }

    /**
     * Code 0 is reserved for empty slots and is never stored. Once all four slots are full,
     * further keys are silently dropped and the method returns false.
     */
    public final boolean addKey(int keys[], int i)
    {
        if(i == 0 || containsKey(keys, i))
            return false;
        for(int j = 0; j < 4; j++)
        {
            if(keys[ j ] != 0)
                continue;
            keys[ j ] = i;
            return true;
        }

        return false;
    }

    public final boolean removeKey(int keys[], int i)
    {
        if(i == 0)
            return false;
        for(int j = 0; j < 4; j++)
        {
            if(keys[ j ] != i)
                continue;
            keys[ j ] = 0;
            return true;
        }

        return false;
    }

    public final void pressKey(int i)
    {
        onKeyInput(i);
        addKey(pressedKeys, i);
    }

    public final boolean isKeyHeld(int i)
    {
        return containsKey(heldKeys, i);
    }

    public final boolean wasKeyPressed(int i)
    {
        return containsKey(lastPressedKeys, i);
    }

    public final boolean isGameActionHeld(int i)
    {
        return containsGameAction(heldKeys, i);
    }

    public final boolean wasGameActionPressed(int i)
    {
        return containsGameAction(lastPressedKeys, i);
    }

    public final boolean hasPressedKeys()
    {
        for(int i = 0; i < 4; i++)
            if(lastPressedKeys[ i ] != 0)
                return true;

        return false;
    }

    public void onKeyInput(int i)
    {
    }

    /**
     * Reads 19 sheets from the stream, then reads the image index from /Images.bin: a short count,
     * then a UTF name and an int size for each image.
     */
    public static final void loadSpriteData(InputStream stream)
        throws IOException
    {
        System.gc();
        DataInputStream in = new DataInputStream(stream);
        imageRefCounts = new byte[ 19 ];
        images = new Image[ 19 ];
        spriteCounts = new short[ 19 ];
        spriteFrames = new short[ 19 ][];
        spriteComposites = new short[ 19 ][];
        spriteParts = new short[ 19 ][];
        for(int i = 0; i < 19; i++)
            loadSpriteEntry(in, i);

        in.close();
        in = new DataInputStream(instance.getClass().getResourceAsStream("/Images.bin"));
        imageNames = new String[ in.readShort() ];
        imageSizes = new int[ imageNames.length ];
        imageOrder = new int[ imageNames.length ];
        for(int j = 0; j < imageNames.length; j++)
        {
            imageNames[ j ] = in.readUTF();
            imageSizes[ j ] = in.readInt();
            imageOrder[ j ] = j;
        }

        // Sort image indices by size, largest first.
        boolean swapped;
        // Bubble sort on imageOrder only; imageNames and imageSizes keep their file order.
        do
        {
            swapped = false;
            for(int k = 0; k < imageSizes.length - 1; k++)
                if(imageSizes[ imageOrder[ k ] ] < imageSizes[ imageOrder[ k + 1 ] ])
                {
                    int l = imageOrder[ k ];
                    imageOrder[ k ] = imageOrder[ k + 1 ];
                    imageOrder[ k + 1 ] = l;
                    swapped = true;
                }

        } while(swapped);
        in.close();
    }

    public static final void loadSpriteEntry(DataInputStream in, int sheet)
        throws IOException
    {
        // Each frame is 7 shorts: 0 and 1 are the anchor offsets, 2 and 3 the size, 4 the flip
        // bits, and 5 and 6 the source position in the sheet image. The file stores them in a
        // different order, so the reads fill the slots out of sequence.
        short frameTotal = in.readShort();
        short frames[] = new short[ frameTotal * 7 ];
        for(int j = 0; j < frames.length; j += 7)
        {
            frames[ j + 5 ] = in.readShort();
            frames[ j + 6 ] = in.readShort();
            frames[ j + 2 ] = in.readShort();
            frames[ j + 3 ] = in.readShort();
            frames[ j + 0 ] = in.readShort();
            frames[ j + 1 ] = in.readShort();
            frames[ j + 4 ] = in.readByte();
        }

        spriteCounts[ sheet ] = frameTotal;
        spriteFrames[ sheet ] = frames;
        // Each composite has the same 7-slot layout, but slots 5 and 6 hold its first and end part
        // index. Each part is a triple of dx, dy and a frame index within the sheet.
        short compositeTotal = in.readShort();
        short partIndex = 0;
        short table[] = new short[ compositeTotal * 7 ];
        int partTotal = 0;
        short parts[][] = new short[ compositeTotal ][];
        for(int record = 0; record < table.length; record += 7)
        {
            table[ record + 2 ] = in.readShort();
            table[ record + 3 ] = in.readShort();
            table[ record + 0 ] = in.readShort();
            table[ record + 1 ] = in.readShort();
            short partCount = in.readShort();
            int partLength = partCount * 3;
            // Two bytes of each composite record are read and discarded.
            in.readByte();
            in.readByte();
            table[ record + 5 ] = partIndex;
            partIndex += partCount;
            partTotal += partLength;
            table[ record + 6 ] = partIndex;
            parts[ record / 7 ] = new short[ partLength ];
            for(int k = 0; k < parts[ record / 7 ].length; k += 3)
            {
                parts[ record / 7 ][ k + 0 ] = in.readShort();
                parts[ record / 7 ][ k + 1 ] = in.readShort();
                parts[ record / 7 ][ k + 2 ] = in.readByte();
            }

        }

        // Concatenates every composite's parts into one flat array, so the indices in slots 5 and
        // 6 count triples in this array.
        short allParts[] = new short[ partTotal ];
        int offset = 0;
        for(int composite = 0; composite < compositeTotal; composite++)
        {
            if(parts[ composite ] == null)
                continue;
            System.arraycopy(parts[ composite ], 0, allParts, offset, parts[ composite ].length);
            offset += parts[ composite ].length;
        }

        spriteComposites[ sheet ] = table;
        spriteParts[ sheet ] = allParts;
    }

    /**
     * Loads sheets with a positive count and drops those at zero, going through imageOrder so the
     * largest images come first, with a garbage collection before each load. An exception leaves
     * imagesLoaded false, so the next call tries again.
     */
    public static final void refreshImages(boolean report, int from, int to)
    {
        if(imagesLoaded)
            return;
        try
        {
            for(int step = 0; step < imageRefCounts.length; step++)
            {
                int sheet = imageOrder[ step ];
                if(imageRefCounts[ sheet ] > 0)
                {
                    if(null == images[ sheet ])
                    {
                        System.gc();
                        images[ sheet ] = Image.createImage(imageNames[ sheet ]);
                    }
                } else
                {
                    images[ sheet ] = null;
                }
                // Reports progress by mapping step onto [from, to]: with 19 sheets, from = 0 and
                // to = 100, step 9 passes 50.
                if(report)
                {
                    int progress = interpolate(from, to, 0, imageRefCounts.length - 1, step);
                    instance.onLoadProgress(progress);
                }
            }

            imagesLoaded = true;
        }
        catch(Exception e) { }
    }

    public static final void addImageRef(int i)
    {
        // The first reference marks the image set as stale, so the next refreshImages call loads
        // it.
        if(imageRefCounts[ i ]++ == 0)
            imagesLoaded = false;
    }

    /**
     * Drops the image as soon as its count reaches zero; a count that is already zero is left
     * alone.
     */
    public static final void releaseImageRef(int i)
    {
        if(imageRefCounts[ i ] == 0)
            return;
        if(--imageRefCounts[ i ] == 0)
        {
            images[ i ] = null;
            System.gc();
        }
    }

    /**
     * Sprite ids hold the sheet in the bits above 8 and an index in the low 8 bits; indices below
     * the sheet's frame count are plain frames, and higher ones are composites. Id 0x0305 is sheet
     * 3, index 5. With a flip bit set, the anchor is mirrored across the width.
     */
    public static final void getSpriteBounds(int id, int x, int y, int bounds[])
    {
        int sheet = id >> 8;
        int index = id & 0xff;
        short plainCount = spriteCounts[ sheet ];
        boolean isFrame = index < plainCount;
        short table[] = isFrame ? spriteFrames[ sheet ] : spriteComposites[ sheet ];
        int record = isFrame ? index * 7 : (index - plainCount) * 7;
        bounds[ 0 ] = (short)(x - (((table[ record + 4 ] & 1) == 0) ? table[ record + 0 ] : (table[ record + 2 ] - table[ record + 0 ] - 1)));
        bounds[ 1 ] = (short)(y - (((table[ record + 4 ] & 2) == 0) ? table[ record + 1 ] : (table[ record + 3 ] - table[ record + 1 ] - 1)));
        bounds[ 2 ] = (short)(bounds[ 0 ] + table[ record + 2 ]);
        bounds[ 3 ] = (short)(bounds[ 1 ] + table[ record + 3 ]);
    }

    public static final short getSpriteWidth(int i)
    {
        getSpriteBounds(i, 0, 0, tmpBounds);
        return (short)(tmpBounds[ 2 ] - tmpBounds[ 0 ]);
    }

    public static final short getSpriteHeight(int i)
    {
        getSpriteBounds(i, 0, 0, tmpBounds);
        return (short)(tmpBounds[ 3 ] - tmpBounds[ 1 ]);
    }

    public static final void drawSprite(DrawSurface surface, int id, int x, int y)
    {
        int sheet = id >> 8;
        int index = id & 0xff;
        short plainCount = spriteCounts[ sheet ];
        boolean isFrame = index < plainCount;
        short table[] = isFrame ? spriteFrames[ sheet ] : spriteComposites[ sheet ];
        int record = isFrame ? index * 7 : (index - plainCount) * 7;
        getSpriteBounds(id, x, y, tmpBounds);
        tmpRect[ 0 ] = surface.getClipX();
        tmpRect[ 1 ] = surface.getClipY();
        tmpRect[ 2 ] = tmpRect[ 0 ] + surface.getClipWidth();
        tmpRect[ 3 ] = tmpRect[ 1 ] + surface.getClipHeight();
        // Skips drawing when the sprite bounds miss the current clip rectangle.
        if(Math.max(tmpBounds[ 0 ], tmpRect[ 0 ]) >= Math.min(tmpBounds[ 2 ], tmpRect[ 2 ]))
            return;
        if(Math.max(tmpBounds[ 1 ], tmpRect[ 1 ]) >= Math.min(tmpBounds[ 3 ], tmpRect[ 3 ]))
            return;
        if(isFrame)
        {
            surface.drawRegion(images[ sheet ], table[ record + 5 ], table[ record + 6 ], tmpBounds[ 2 ] - tmpBounds[ 0 ], tmpBounds[ 3 ] - tmpBounds[ 1 ], tmpBounds[ 0 ], tmpBounds[ 1 ], (table[ record + 4 ] & 1) != 0, (table[ record + 4 ] & 2) != 0, null);
            return;
        }
        // Composite sprite: draw each part at its offset.
        int left = tmpBounds[ 0 ];
        int top = tmpBounds[ 1 ];
        int composite = index - plainCount;
        int part = spriteComposites[ sheet ][ composite * 7 + 5 ];
        int partOffset = part * 3;
        short parts[] = spriteParts[ sheet ];
        for(; part < spriteComposites[ sheet ][ composite * 7 + 6 ]; part++)
        {
            short dx = parts[ partOffset++ ];
            short dy = parts[ partOffset++ ];
            // A part's frame index is combined with this sheet's number, so parts always come from
            // the same sheet.
            int partId = sheet << 8 | parts[ partOffset++ ];
            drawSprite(surface, partId, left + dx, top + dy);
        }

    }

    public final void loadSprites(DataInputStream in)
        throws IOException
    {
        sprites = loadShortCube(in);
    }

    public final short[][] getSpriteFrames(int i)
    {
        return sprites[ i ];
    }

    /**
     * The first call reads the name index from path s and caches it, skipping each entry's int.
     * Later calls ignore s and open resourceNames[i]. A read error returns null and leaves the
     * cache empty, so the next call tries again.
     */
    public static final DataInputStream openResource(String s, int i)
    {
        if(null == resourceNames)
        {
            DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(s));
            if(null == in)
                return null;
            try
            {
                resourceNames = new String[ in.readShort() ];
                for(int j = 0; j < resourceNames.length; j++)
                {
                    resourceNames[ j ] = in.readUTF();
                    in.readInt();
                }

                in.close();
            }
            catch(Exception e)
            {
                return null;
            }
        }
        return new DataInputStream(instance.getClass().getResourceAsStream(resourceNames[ i ]));
    }

    /**
     * Byte arrays carry an int length prefix, while the array and matrix helpers below use short
     * counts, which limits each of them to 32767 elements.
     */
    public static final byte[] readByteArray(DataInputStream in)
        throws IOException
    {
        byte data[] = new byte[ in.readInt() ];
        in.readFully(data);
        return data;
    }

    public static final String[] readStringArray(DataInputStream in)
        throws IOException
    {
        String strings[] = new String[ in.readShort() ];
        for(int i = 0; i < strings.length; i++)
            strings[ i ] = in.readUTF();

        return strings;
    }

    public static final void writeStringArray(DataOutputStream out, String strings[])
        throws IOException
    {
        out.writeShort(strings.length);
        for(int i = 0; i < strings.length; i++)
            out.writeUTF(strings[ i ]);

    }

    public static final short[] readShortArray(DataInputStream in)
        throws IOException
    {
        short values[] = new short[ in.readShort() ];
        for(int i = 0; i < values.length; i++)
            values[ i ] = in.readShort();

        return values;
    }

    public static final short[][] readShortMatrix(DataInputStream in)
        throws IOException
    {
        short values[][] = new short[ in.readShort() ][];
        for(int i = 0; i < values.length; i++)
            values[ i ] = readShortArray(in);

        return values;
    }

    public static final short[][][] loadShortCube(DataInputStream in)
        throws IOException
    {
        short values[][][] = new short[ in.readShort() ][][];
        for(int i = 0; i < values.length; i++)
            values[ i ] = readShortMatrix(in);

        return values;
    }

    public static final int[] readIntArray(DataInputStream in)
        throws IOException
    {
        int values[] = new int[ in.readShort() ];
        for(int i = 0; i < values.length; i++)
            values[ i ] = in.readInt();

        return values;
    }

    public static final void writeIntArray(DataOutputStream out, int values[])
        throws IOException
    {
        out.writeShort(values.length);
        for(int i = 0; i < values.length; i++)
            out.writeInt(values[ i ]);

    }

    public static final int[][] readIntMatrix(DataInputStream in)
        throws IOException
    {
        int values[][] = new int[ in.readShort() ][];
        for(int i = 0; i < values.length; i++)
            values[ i ] = readIntArray(in);

        return values;
    }

    public static final void writeIntMatrix(DataOutputStream out, int values[][])
        throws IOException
    {
        out.writeShort(values.length);
        for(int i = 0; i < values.length; i++)
            writeIntArray(out, values[ i ]);

    }

    /**
     * Consumes the byte saveSettings writes after the flag so the stream stays in step; its value
     * is not used here.
     */
    public static final void loadSettings(DataInputStream in)
        throws IOException
    {
        setSoundEnabled(in.readBoolean());
        in.readByte();
    }

    public static final void saveSettings(DataOutputStream out)
        throws IOException
    {
        out.writeBoolean(soundEnabled);
        out.writeByte(Game.optionValue);
    }

    /**
     * soundMuted is updated first, so setSoundActive(true) is accepted when enabling and stops
     * playback when disabling.
     */
    public static final void setSoundEnabled(boolean enabled)
    {
        if(!enabled)
            soundMuted = true;
        else
            soundMuted = false;
        setSoundActive(enabled);
        soundEnabled = enabled;
    }

    public static final boolean isSoundEnabled()
    {
        return soundEnabled;
    }

    public static final void toggleSound()
    {
        setSoundEnabled(!isSoundEnabled());
    }

    /**
     * Sounds.bin holds a short count whose last entry is not loaded. Each entry is an int-prefixed
     * byte array and a UTF string passed to Manager.createPlayer as the content type, followed by
     * an int and a boolean that are skipped. Errors are swallowed and the sounds still count as
     * loaded.
     */
    public static final void loadSounds()
    {
        if(soundsLoaded)
            return;
        try
        {
            DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream("/Sounds.bin"));
            int i = in.readShort() - 1;
            soundData = new byte[ i ][];
            soundNames = new String[ i ];
            soundStreams = new ByteArrayInputStream[ i ];
            for(int j = 0; j < i; j++)
            {
                soundData[ j ] = readByteArray(in);
                soundStreams[ j ] = new ByteArrayInputStream(soundData[ j ]);
                soundNames[ j ] = in.readUTF();
                in.readInt();
                in.readBoolean();
            }

            in.close();
        }
        catch(Exception e) { }
        setSoundActive(true);
        soundsLoaded = true;
        soundActive = true;
    }

    public static final void setSoundActive(boolean active)
    {
        // While muted, activation requests are ignored; deactivation always stops the current
        // player.
        if(active && soundMuted)
            return;
        soundActive = active;
        if(!soundActive)
            stopSound(true);
    }

    public static final void playSound(int i)
    {
        startSound(i);
    }

    public static final void startSound(int i)
    {
        System.out.println("_sound_play " + i);
        // Refused while paused, inactive or in the zero-key pending state. The 700 ms limit counts
        // from the last sound of any index.
        if(paused || !soundActive || zeroKeyPending)
            return;
        if(i < 0 || i >= 25)
            return;
        // Ignore requests within 700 ms of the last started sound.
        if(lastSoundTime != -1L && System.currentTimeMillis() - lastSoundTime < 700L)
            return;
        try
        {
            // Only one player exists at a time, so starting a sound stops the previous one. Sound
            // 0 plays at volume 30 and the others at 50.
            stopSound(true);
            player = Manager.createPlayer(soundStreams[ i ], soundNames[ i ]);
            player.realize();
            VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
            if(null != volume)
                if(i == 0)
                    volume.setLevel(30);
                else
                    volume.setLevel(50);
            player.start();
            playingSound = i;
            lastSoundTime = System.currentTimeMillis();
            // Rewinds the shared stream so a later player for the same index reads its data from
            // the start.
            soundStreams[ i ].reset();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            playingSound = -1;
        }
    }

    public static final void stopSound(boolean flag)
    {
        try
        {
            if(player != null)
            {
                player.stop();
                player.deallocate();
                player = null;
                playingSound = -1;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * i is not used; the result is true whenever a player object is held, even one that has
     * finished.
     */
    public static final boolean isSoundPlaying(int i)
    {
        if(player != null)
            return true;
        else
            return false;
    }

    /**
     * true stops playback and keeps playingSound; false replays it, which startSound rejects when
     * it is -1.
     */
    public static final void updateSound(boolean pause)
    {
        if(pause)
        {
            int i = playingSound;
            stopSound(true);
            playingSound = i;
            return;
        }
        playSound(playingSound);
    }

    public void initGame()
        throws IOException
    {
        allocateKeyArrays();
        loadFonts();
        rootSurface = new DrawSurface(screenWidth, screenHeight);
    }

    public void releaseSound()
    {
        stopSound(true);
    }

    /**
     * Pauses unless the game is stopping, and skips the next three renders after returning.
     */
    public final void hideNotify()
    {
        if(!stopped)
            pauseGame();
        skipFrames = 3;
    }

    public final void showNotify()
    {
        resumeGame();
    }

    public final void startGameThread()
    {
        new Thread(this).start();
    }

    public final synchronized void pauseGame()
    {
        paused = true;
    }

    public synchronized void resumeGame()
    {
        paused = false;
    }

    public final void stopGame()
    {
        paused = false;
        stopped = true;
    }

    public void resetGameState()
    {
        clearAllKeys();
        lastTime = 0L;
        currentTime = 0L;
        frameCount = 0;
    }

    public final void run()
    {
        try
        {
            while(!stopped) 
            {
                // Runs once per pause transition: keys are cleared so nothing stays held across
                // the pause, and sound is stopped or restored in the order that setSoundActive
                // needs.
                if(paused != lastPaused)
                {
                    System.gc();
                    lastPaused = paused;
                    clearAllKeys();
                    if(paused)
                    {
                        updateSound(paused);
                        setSoundActive(false);
                    } else
                    {
                        setSoundActive(true);
                        updateSound(paused);
                    }
                }
                if(paused)
                {
                    try
                    {
                        Thread.sleep(100L);
                    }
                    catch(Exception e) { }
                    // Zeroing lastTime makes the first frame after resuming report a delta of 0,
                    // not the length of the pause.
                    lastTime = 0L;
                } else
                {
                    currentTime = currentTimeMillis();
                    deltaTime = lastTime != 0L ? currentTime - lastTime : 0L;
                    lastTime = currentTime;
                    // The game sees 80% of real elapsed time: a 50 ms gap becomes 40.
                    deltaTime = (deltaTime * 80L) / 100L;
                    frameCount++;
                    onUpdate((int)deltaTime);
                    renderFrame();
                    onLateUpdate((int)deltaTime);
                    endKeyFrame();
                }
            }
        }
        catch(Throwable e) { }
        // Reached when stopped is set or any Throwable escapes a frame; either way the MIDlet is
        // destroyed.
        midlet.notifyDestroyed();
    }

    public final void paintFrame(Graphics g)
    {
        if(resetCounter != 0)
            resetCounter = 0;
        if(null == g || null == rootSurface)
            return;
        // Only the soft-key bar is drawn here, between begin and end on the root surface.
        if(!rootSurface.begin(g))
            return;
        drawSoftKeys(rootSurface);
        rootSurface.end();
    }

    public final void drawSoftKeys(DrawSurface surface)
    {
        if(!canDraw(surface))
            return;
        // Resets the clip to the full screen so earlier clipping cannot hide the bar.
        surface.setClip(0, 0, screenWidth, screenHeight);
        if(null != softKeyLabels[ 0 ] || null != softKeyLabels[ 1 ])
        {
            // The bar sits softKeyHeight above the bottom margin and spans the width between the
            // side margins: on 128x160 with height 16 and zero margins, it is at y 144 and 128
            // wide.
            int x = marginX;
            int y = screenHeight - softKeyHeight - marginBottom;
            int width = screenWidth - 2 * marginX;
            int height = softKeyHeight;
            drawSoftKeyLabels(surface, x, y, width, height, softKeyLabels[ 0 ], softKeyLabels[ 1 ]);
        }
    }

    /**
     * Any Throwable while painting is swallowed, so one bad frame does not stop the loop.
     */
    public final void renderFrame()
    {
        if(paused)
            return;
        if(skipFrames > 0)
        {
            skipFrames--;
            return;
        }
        try
        {
            Graphics g = getGraphics();
            paintFrame(g);
            flushGraphics();
        }
        catch(Throwable e) { }
    }

    public final void pushSoftKeys(int i, int j)
    {
        softKeyStack.push(new Object[] {
            softKeyLabels[ 0 ], softKeyLabels[ 1 ], new Integer(softKeyCodes[ 0 ]), new Integer(softKeyCodes[ 1 ])
        });
        setSoftKeys(i, j);
    }

    /**
     * With an empty stack, both slots are cleared to null labels and code -1.
     */
    public final Object[] popSoftKeys()
    {
        Object entry[] = softKeyStack.empty() ? null : (Object[])softKeyStack.pop();
        if(null == entry)
            setSoftKeyPair(null, null, -1, -1);
        else
            setSoftKeyPair((String)entry[ 0 ], (String)entry[ 1 ], ((Integer)entry[ 2 ]).intValue(), ((Integer)entry[ 3 ]).intValue());
        return entry;
    }

    public final void setSoftKeys(int i, int j)
    {
        String left = i >= 0 ? getSoftKeyLabel(i) : null;
        String right = j >= 0 ? getSoftKeyLabel(j) : null;
        setSoftKeyPair(left, right, i, j);
    }

    /**
     * Sets slot i, with the label taken from getSoftKeyLabel(j) and null when j is negative.
     */
    public final void setRightSoftKey(int i, int j)
    {
        String s = j >= 0 ? getSoftKeyLabel(j) : null;
        setSoftKey(i, s, j);
    }

    public final void setSoftKeyPair(String left, String right, int i, int j)
    {
        setSoftKey(0, left, i);
        setSoftKey(1, right, j);
    }

    public final void setSoftKey(int i, String s, int j)
    {
        // Labels are compared by reference, not with equals.
        if(softKeyLabels[ i ] == s && softKeyCodes[ i ] == j)
            return;
        softKeyLabels[ i ] = s;
        softKeyCodes[ i ] = j;
    }

    public void onUpdate(int i)
    {
    }

    public void onLateUpdate(int i)
    {
    }

    public final void commandAction(Command command, Displayable displayable)
    {
    }

    public boolean canDraw(DrawSurface surface)
    {
        return true;
    }

    public void drawSoftKeyLabels(DrawSurface surface, int x, int y, int width, int height, String left, String right)
    {
    }

    /**
     * Converts the surface clip between x, y, width, height and [x0, y0, x1, y1]; setRect replaces
     * the clip, while setRectSize intersects it with the current one.
     */
    public static final void getRect(DrawSurface surface, int rect[])
    {
        rect[ 0 ] = surface.getClipX();
        rect[ 1 ] = surface.getClipY();
        rect[ 2 ] = surface.getClipX() + surface.getClipWidth();
        rect[ 3 ] = surface.getClipY() + surface.getClipHeight();
    }

    public static final void setRect(DrawSurface surface, int rect[])
    {
        surface.setClip(rect[ 0 ], rect[ 1 ], rect[ 2 ] - rect[ 0 ], rect[ 3 ] - rect[ 1 ]);
    }

    public static final void setRectSize(DrawSurface surface, int rect[])
    {
        surface.clipRect(rect[ 0 ], rect[ 1 ], rect[ 2 ] - rect[ 0 ], rect[ 3 ] - rect[ 1 ]);
    }

    public String getSoftKeyLabel(int i)
    {
        return null;
    }

    public final long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }

    public void onLoadProgress(int i)
    {
    }

    static 
    {
        zeroKeyPending = false;
        random = new Random();
        KEY_ANGLES = new int[] {
            ANGLE_STEPS[ 1 ], ANGLE_STEPS[ 3 ], ANGLE_STEPS[ 4 ], ANGLE_STEPS[ 6 ]
        };
        GAME_ACTIONS = new int[] {
            Canvas.UP, Canvas.LEFT, Canvas.RIGHT, Canvas.DOWN
        };
        ACTION_ANGLES = new int[] {
            ANGLE_STEPS[ 1 ], ANGLE_STEPS[ 3 ], ANGLE_STEPS[ 4 ], ANGLE_STEPS[ 6 ]
        };
    }
}
