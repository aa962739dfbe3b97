/*
 * Runs the game in MicroEmulator's headless host and gives test classes static access to it. get,
 * set and call reach private SasApp members by name through reflection, key events go straight to
 * the canvas, and a repaint listener captures every painted frame together with the view offset at
 * that moment. All state is static and shared by the tests of a class, so each test starts where
 * the previous one left the game. waitFor and frames poll because the game updates on its own
 * thread.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts SasApp in MicroEmulator's headless host in this JVM (one per test class), presses keys
 * through its canvas and reads what the game leaves: fields, painted frames, Sound lines.
 */
public abstract class GameHarness
{
    static SasApp app;
    static GameScreen screen;
    /**
     * Every byte written to System.out after startGame, so that tests can count "Sound: played"
     * lines and search the printed text.
     */
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    static TileMap map;
    /**
     * The repaint listener writes these on the emulator's thread while tests read them, which is
     * why they are volatile; paints serves as the tests' frame clock.
     */
    static volatile int[] frame;
    static volatile int frameWidth, shownX, shownY, paints;

    @BeforeClass
    public static void startGame() throws Exception
    {
        // Output still reaches the real console, and write is synchronized so that both copies
        // receive the bytes in the same order.
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream()
        {
            public synchronized void write(int b)
            {
                console.write(b);
                printed.write(b);
            }
        }, true));
        // "--appclassloader system" loads SasApp with the test's own class loader, which is what
        // lets the casts to SasApp and GameScreen below succeed.
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "SasApp" });
        app = (SasApp) MIDletBridge.getCurrentMIDlet();
        // The current displayable is null until the MIDlet sets it, so the code waits before
        // casting.
        waitFor(() -> Display.getDisplay(app).getCurrent() != null, 10000);
        screen = (GameScreen) Display.getDisplay(app).getCurrent();
        map = (TileMap) get("gameView");
        // emulatorContext is private in Common, so reflection is the only route to the display
        // component used for the repaint hook.
        Field context = org.microemu.app.Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        DisplayComponent display = ((EmulatorContext) context.get(MIDletBridge.getMicroEmulator())).getDisplayComponent();
        display.addDisplayRepaintListener(image -> {
            BufferedImage shown = (BufferedImage) ((J2SEMutableImage) image).getImage();
            frameWidth = shown.getWidth();
            frame = shown.getRGB(0, 0, frameWidth, shown.getHeight(), null, 0, frameWidth);
            // The view offset is stored with its frame, so a pixel can still be turned into a map
            // position if the map scrolls before the test reads it.
            shownX = map.viewX;
            shownY = map.viewY;
            paints++;
        });
        // Startup is complete only when the main menu shows START and barLevel has fallen to 0.
        waitFor(() -> isMenu("START") && screen.barLevel == 0, 10000);
    }

    static Object get(String name) throws Exception
    {
        Field f = SasApp.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(app);
    }

    static void set(String name, Object value) throws Exception
    {
        Field f = SasApp.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(app, value);
    }

    static Object call(String name, Object... args) throws Exception
    {
        // Takes the first declared method with a matching name and argument count; overloads with
        // the same count are not told apart, and invoke unboxes the arguments to match the
        // parameter types.
        for(Method m : SasApp.class.getDeclaredMethods())
            if(m.getName().equals(name) && m.getParameterCount() == args.length)
            {
                m.setAccessible(true);
                return m.invoke(app, args);
            }
        throw new NoSuchMethodException(name);
    }

    static boolean isMenu(String first)
    {
        try
        {
            String[] menu = (String[]) get("currentMenu");
            // Only the first row is compared, and a null menu counts as no match.
            return menu != null && menu[0].equals(first);
        } catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    interface Check
    {
        boolean ok() throws Exception;
    }

    /**
     * check runs at least once, and any exception it throws ends the wait at once instead of being
     * retried.
     */
    static void waitFor(Check check, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while(!check.ok())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(10);
        }
    }

    /** Waits for the game to paint n frames, or for as long as n frames would take at most. */
    static void frames(int n) throws InterruptedException
    {
        int target = paints + n;
        // Gives up after n * 200 ms without failing: a stalled game makes frames(3) return after
        // 600 ms.
        for(long end = System.currentTimeMillis() + n * 200L; paints < target && System.currentTimeMillis() < end;)
            Thread.sleep(5);
    }

    static void press(int action)
    {
        // Negative values are passed through as raw key codes, such as the soft key -6; all other
        // values are game actions mapped by getKeyCode.
        screen.keyPressed(action < 0 ? action : screen.getKeyCode(action));
    }

    static void release(int action)
    {
        screen.keyReleased(action < 0 ? action : screen.getKeyCode(action));
    }

    /** Holds a key for a few frames, so the game sees it pressed and then released. */
    static void tap(int action) throws InterruptedException
    {
        press(action);
        frames(3);
        release(action);
        frames(3);
    }

    /** Chooses START on the main menu and waits for the mission loop to draw the HUD. */
    static void startMission() throws Exception
    {
        tap(Canvas.FIRE);
        waitFor(() -> screen.hasHud && get("missionName") != null && screen.barLevel == 0, 10000);
    }

    /** Colour of a painted pixel as 0xRRGGBB. */
    static int pixel(int x, int y)
    {
        // Reads the latest captured frame and drops its alpha byte; it throws if no frame has been
        // captured yet.
        return frame[x + y * frameWidth] & 0xffffff;
    }

    /** Starts the test's own map for a level past 7 (src/test/resources, named in hex). */
    static void startLevel(int level) throws Exception
    {
        set("level", level);
        startMission();
        assertEquals(level, get("level"));
    }

    static int[] object(int index) throws Exception
    {
        return ((int[][]) get("objects"))[index];
    }

    /** The first active turret that carries an object's index, or null. */
    static int[] turretOf(int index) throws Exception
    {
        // turret[3] > 0 marks a slot in use (freeTurrets sets it to -1), and turret[6] holds the
        // object index.
        for(int[] turret : (int[][]) get("turrets"))
            if(turret[3] > 0 && turret[6] == index)
                return turret;
        return null;
    }

    static boolean shot(int type) throws Exception
    {
        // Looks at every bullet slot for the type, whether or not the slot is active.
        for(int[] bullet : (int[][]) get("bullets"))
            if(bullet[0] == type)
                return true;
        return false;
    }

    /** Puts the player at (x, y) through the game's own respawn at the spawn point. */
    static void teleport(int x, int y) throws Exception
    {
        set("lives", 9);
        set("spawnX", x);
        set("spawnY", y);
        set("lifePoints", 0);
        // With lives at 9, dropping lifePoints to 0 makes the game respawn the player at the new
        // spawn point. The return of life points shows that the respawn has happened, and two more
        // frames let it be drawn.
        waitFor(() -> (int) get("lifePoints") > 0, 10000);
        frames(2);
    }

    /** Frees both turret slots. */
    static void freeTurrets() throws Exception
    {
        for(int[] turret : (int[][]) get("turrets"))
            turret[3] = -1;
    }

    /** Keeps MicroEmulator from ending the JVM when the MIDlet calls notifyDestroyed. */
    static void keepJvmOnExit() throws Exception
    {
        // The field is private, so it is set by reflection on the running emulator.
        Field exit = org.microemu.app.Common.class.getDeclaredField("exitOnMIDletDestroy");
        exit.setAccessible(true);
        exit.set(MIDletBridge.getMicroEmulator(), false);
    }

    /** Waits for a pixel to show a colour: a frame may be painted while the game redraws. */
    static void shows(int colour, int x, int y) throws Exception
    {
        waitFor(() -> pixel(x, y) == colour, 3000);
    }

    static int soundsPlayed()
    {
        // The limit of -1 keeps trailing empty parts, so n occurrences always give n + 1 parts;
        // for example, two lines split into three.
        return printed.toString().split("Sound: played", -1).length - 1;
    }
}
