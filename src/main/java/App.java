/*
 * Runs the MIDlet. It loads the game in numbered stages, keeps the current screen state in
 * gameState, and routes every command from the screens to the next screen. Stage 0 reads the
 * localized string table that supplies all labels, commands and menu text, so it must run before
 * the other stages. Later stages load the ringtone sounds, create the puzzle and high-score
 * screens, build the level menu, and hand the remaining stages to the puzzle screen. commandAction
 * reads gameState and menuOffset to pick the next screen. The sound setting lives in soundOn, in
 * the main menu's sound row and in the saved score record.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class App extends MIDlet implements CommandListener
{
    public GameCanvas canvas;
    public PuzzleScreen play;
    public SplashScreen intro;
    public TextScreen alert;
    public MenuScreen mainMenu;
    public MenuScreen levelMenu;
    public HighScores highScores;
    public Form form;
    /**
     * Is 1 while the main menu lacks its extra first item (menuItems[0]) and 0 after a level has
     * been chosen for a game. Adding it to the menu's selectedIndex gives the same action number
     * in either layout.
     */
    public int menuOffset = 1;
    /**
     * Read by commandAction and destroyApp. It is 102 before the first start and 101 once the
     * splash is shown. The values below 100 set in commandAction mark the game, the menus, the
     * alerts and the score table.
     */
    public int gameState;
    public Image[] faceImages;
    public static Command selectCommand;
    public static Command aboutCommand;
    public static Command menuCommand;
    public static Command backCommand;
    public static Command okCommand;
    public static Command cancelCommand;
    public static Command saveCommand;
    public static Command backToMenuCommand;
    public static Command cancelEntryCommand;
    public static Command exitCommand;
    public static String[] menuItems;
    public static String[] levelNames;
    public boolean soundOn;
    public String statusText;
    /**
     * Indexed like soundFiles. An entry is null when its file could not be read or played, and
     * playSound skips null entries.
     */
    public static Object[] sounds;
    /**
     * Holds the one sound playing now, if any. Starting a sound always stops this one first, and
     * stopSound clears it.
     */
    public static Object currentSound;
    public static final String[] soundFiles = 
    {
        "/intro.ott",
        "/away.ott",
        "/menu.ott",
        "/move.ott",
        "/select.ott",
        "/win.ott",
        "/lose.ott"
    };
    public String language;
    public String[] strings;
    public int stringCount;

    public App()
    {
        soundOn = true;
        stringCount = 0;
        // A value of 102 marks a first launch, so startApp shows the splash instead of resuming.
        gameState = 102;
        language = "en";
        // The canvas constructor starts its tick thread at once, but the thread stays paused until
        // the canvas is shown.
        canvas = new GameCanvas(this);
    }

    /**
     * Builds strings from /<language>.txt, one entry for each run of text ended by '^'. Only a
     * single read of up to 5000 bytes is parsed. Buffer bytes the read leaves unfilled stay zero,
     * so they read as the character 0 and end the loop. Any error is swallowed and leaves strings
     * and stringCount as they were; this covers a missing file, a bad escape and a missing byte
     * order mark. Example: Hi\nyou^ then CR LF then Bye^^ gives two entries: Hi and you joined by
     * a newline, and Bye.
     */
    public final void loadStrings(String language)
    {
        try
        {
            Vector strs = new Vector();
            String s = "";
            InputStream stream = getClass().getResourceAsStream("/" + language + ".txt");
            byte[] buffer = new byte[5000];
            stream.read(buffer, 0, 5000);
            stream.close();
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            DataInputStream dis = new DataInputStream(bais);
            // The file must start with the UTF-16 byte order mark read big-endian; anything else
            // is rejected and no strings are loaded.
            if (dis.readChar() != 0xFEFF)
            {
                throw new Exception();
            }
            char c = dis.readChar();
            while (c != 0)
            {
                // A backslash may only be followed by n, which becomes a newline. Any other escape
                // aborts the whole load.
                if (c == '\\')
                {
                    c = dis.readChar();
                    if (c != 'n')
                    {
                        throw new Exception();
                    }
                    s += '\n';
                }
                else if (c == '^')
                {
                    // '^' ends a string; an empty one ends the file
                    if (s.length() == 0)
                    {
                        break;
                    }

                    // A CR LF pair right after '^' is skipped, so the next string starts clean. A
                    // CR that is not followed by LF aborts the load.
                    c = dis.readChar();
                    if (c == '\r')
                    {
                        c = dis.readChar();
                        if (c != '\n')
                        {
                            throw new Exception();
                        }

                        c = dis.readChar();
                    }

                    strs.addElement(s);
                    s = "";
                    // continue skips the read at the bottom of the loop, because c already holds
                    // the next character.
                    continue;
                }
                else if (c != '\r')
                {
                    // Every other character, including a bare LF, is kept. A CR on its own is
                    // dropped.
                    s += c;
                }

                c = dis.readChar();
            }
            stringCount = strs.size();
            strings = new String[stringCount];
            for (int i = 0; i < stringCount; i++)
            {
                strings[i] = (String) strs.elementAt(i);
            }

            dis.close();
            bais.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns the entry at stringIndex. It returns null when the table is not loaded or the index
     * is out of range, because the array access error is swallowed.
     */
    public final String getString(int stringIndex)
    {
        try
        {
            return strings[stringIndex];
        }
        catch (Exception e)
        {
        }
        return null;
    }

    public final void startApp() throws MIDletStateChangeException
    {
        // The first call shows the splash and sets state 101. Later calls follow pauseApp and only
        // resume the canvas and its screen.
        if (gameState == 102)
        {
            intro = new SplashScreen(this);
            gameState = 101;
            canvas.setScreen(intro);
        }
        else
        {
            canvas.showNotify();
        }
    }

    public final void pauseApp()
    {
        if (canvas != null)
        {
            canvas.hideNotify();
        }
    }

    public final void destroyApp(boolean unconditional)
    {
        // Scores are saved only after loading has created play and highScores, and only once the
        // state has left the startup values 101 and 102.
        if (gameState <= 99 && play != null && highScores != null)
        {
            highScores.save();
        }
        // Stopping the canvas ends its tick thread.
        canvas.stop();
    }

    /**
     * Rebuilds the main menu each time it is shown. With menuOffset 0 the extra first item is
     * present and shifts every row down by one, which commandAction undoes by adding menuOffset.
     * As a result the sound row sits at index 5 without the extra item and at index 6 with it. The
     * right-hand command is back when a game can be resumed and exit otherwise.
     */
    public final void buildMenu()
    {
        mainMenu = new MenuScreen(this);
        mainMenu.setTitle(getString(44));
        if (menuOffset == 0)
        {
            mainMenu.addItem(menuItems[0]);
        }
        mainMenu.addItemWithIcon(menuItems[1], null);
        mainMenu.addItemWithIcon(menuItems[2], null);
        mainMenu.addItemWithIcon(menuItems[3], null);
        mainMenu.addItemWithIcon(menuItems[4], null);
        mainMenu.addItemWithIcon(menuItems[5], null);
        mainMenu.addItemWithValue(getString(54), 55, soundOn ? 1 : 0);
        mainMenu.addItemWithIcon(menuItems[6], null);
        mainMenu.addCommand(selectCommand);
        if (menuOffset == 0)
        {
            mainMenu.addCommand(backCommand);
        }
        else
        {
            mainMenu.addCommand(exitCommand);
        }
    }

    public final int getStageCount()
    {
        // Four fixed stages plus twelve handed to the puzzle screen, so loadStage expects indexes
        // 0 to 15 in order.
        return 4 + 12;
    }

    public final void loadStage(int stageIndex) throws Exception
    {
        System.out.println("stage" + stageIndex);
        // Stages 4 to 15 pass resources 0 to 11 to the puzzle screen, which is created in stage 2,
        // so these stages must come after it.
        if (stageIndex > 3)
        {
            play.loadResource(stageIndex - 4);
        }
        switch (stageIndex)
        {
            case 0 :
                // Every later string lookup depends on this table.
                loadStrings(language);
                selectCommand = new Command(getString(25), Command.OK, 1);
                aboutCommand = new Command(getString(26), Command.BACK, 2);
                menuCommand = new Command(getString(27), Command.OK, 1);
                backCommand = new Command(getString(29), Command.BACK, 2);
                okCommand = new Command(getString(28), Command.OK, 1);
                // Several commands share one label and type. commandAction tells them apart only
                // by object identity.
                cancelCommand = new Command(getString(28), Command.OK, 1);
                saveCommand = new Command(getString(28), Command.OK, 1);
                backToMenuCommand = new Command(getString(31), Command.BACK, 2);
                cancelEntryCommand = new Command(getString(28), Command.OK, 1);
                exitCommand = new Command(getString(30), Command.BACK, 2);
                menuItems = new String[7];
                // menuItems takes strings 32 to 38, and levelNames takes strings 39 to 43.
                for (int i = 0; i < 7; i++)
                {
                    menuItems[i] = getString(32 + i);
                }
                levelNames = new String[5];
                for (int i = 0; i < 5; i++)
                {
                    levelNames[i] = getString(39 + i);
                }
                // The starting text matches the sound-on default. setSoundEnabled rebuilds it from
                // string 55 or 56.
                statusText = getString(54) + "\n" + getString(56);
                break;
            case 1 :
                sounds = new Object[soundFiles.length];
                for (int i = 0; i < soundFiles.length; i++)
                {
                    sounds[i] = loadSound(soundFiles[i]);
                }
                break;
            case 2 :
                play = new PuzzleScreen(this);
                // The HighScores constructor reads the saved record, which may change soundOn, and
                // adds cancelCommand, so it needs stage 0 to have run.
                highScores = new HighScores(this);
                break;
            case 3 :
                faceImages = new Image[5];
                for (int i = 0; i < 5; i++)
                {
                    faceImages[i] = PuzzleScreen.loadImage("/face" + i + ".png");
                }
                // The level menu needs levelNames and the five face images, one icon per level.
                buildLevelMenu();
                break;
            default :
                break;
        }
    }

    public final void buildLevelMenu()
    {
        levelMenu = new MenuScreen(this);
        for (int i = 0; i < 5; i++)
        {
            levelMenu.addItemWithIcon(levelNames[i], faceImages[i]);
        }
        levelMenu.addCommand(selectCommand);
        levelMenu.addCommand(backCommand);
    }

    /**
     * Handles commands from the soft keys and the menus. Select commands are first interpreted by
     * gameState. All other commands are matched by identity in a fixed order. Each branch sets
     * gameState before switching screens, so the next command is read in the right context.
     */
    public final void commandAction(Command command, Displayable d)
    {
        if (command == selectCommand || command == List.SELECT_COMMAND)
        {
            playSound(2);
            // State 13 is the level chooser before a new game. The chosen row becomes the level,
            // and from now on the main menu includes its resume item.
            if (gameState == 13)
            {
                if (menuOffset == 1)
                {
                    menuOffset = 0;
                }
                play.level = levelMenu.selectedIndex;
                highScores.setLevel(play.level);
                gameState = 0;
                play.resume();
                canvas.setScreen(play);
                playSound(0);
                return;
            }
            // State 10 shows the score table for the chosen level, with no row highlighted.
            if (gameState == 10)
            {
                int row = levelMenu.selectedIndex;
                highScores.selectedRow = -1;
                highScores.setLevel(row);
                gameState = 5;
                canvas.setScreen(highScores);
                return;
            }
            if (gameState == 3)
            {
                // For example, with offset 1 the first visible row (index 0) becomes case 1, a new
                // game. With offset 0 that same row is case 0, which resumes play.
                switch (mainMenu.selectedIndex + menuOffset)
                {
                    case 0 :
                        gameState = 0;
                        play.resume();
                        canvas.setScreen(play);
                        break;
                    case 1 :
                        // menuOffset stays 1 until a level is picked, so backing out of the level
                        // chooser gives a menu without the resume item.
                        menuOffset = 1;
                        mainMenu = null;
                        play.startRound();
                        levelMenu.setTitle(getString(45));
                        levelMenu.selectedIndex = 0;
                        gameState = 13;
                        canvas.setScreen(levelMenu);
                        break;
                    case 2 :
                        alert = new TextScreen(this, getString(46), getString(23) + "\n" + getString(22), 2);
                        gameState = 2;
                        canvas.setScreen(alert);
                        return;
                    case 3 :
                        levelMenu.setTitle(getString(49));
                        levelMenu.selectedIndex = 0;
                        gameState = 10;
                        canvas.setScreen(levelMenu);
                        return;
                    case 4 :
                        alert = new TextScreen(this, getString(47), getString(24), 3);
                        gameState = 14;
                        canvas.setScreen(alert);
                        return;
                    case 5 :
                        alert = new TextScreen(this, getString(48), getString(51) + "\n" + getString(52) + " " + getAppProperty("MIDlet-Version") + "\n" + getString(53), 2);
                        gameState = 4;
                        canvas.setScreen(alert);
                        return;
                    case 6 :
                        // The sound row only toggles its value through the menu's own key
                        // handling, here with the fire key.
                        mainMenu.handleKey(Canvas.FIRE);
                        return;
                    case 7 :
                        // The exit check at the end of the method handles this, since no other
                        // command test matches exitCommand.
                        command = exitCommand;
                        break;
                }
            }
        }
        if (command == aboutCommand)
        {
            alert = new TextScreen(this, getString(46), getString(23) + "\n" + getString(22), 2);
            // State 16 records that the about text was opened from the game, so okCommand returns
            // to play rather than to the menu.
            gameState = 16;
            canvas.setScreen(alert);
            return;
        }
        if (command == menuCommand)
        {
            buildMenu();
            gameState = 3;
            canvas.setScreen(mainMenu);
            return;
        }
        if (command == backCommand)
        {
            // Back resumes the game from the main menu. From any other screen it leads to the main
            // menu.
            mainMenu = null;
            if (gameState == 3)
            {
                gameState = 0;
                play.resume();
                canvas.setScreen(play);
            }
            else
            {
                buildMenu();
                gameState = 3;
                canvas.setScreen(mainMenu);
            }
            return;
        }
        if (command == saveCommand)
        {
            // A blank name is replaced by the default name, and the entry form stays open for
            // another try.
            boolean validName = highScores.isValidName(play.nameField.getString());
            if (validName)
            {
                highScores.setLevel(play.level);
                // The score enters the table only if it beats an entry on the current level. The
                // table is shown either way.
                int rank = highScores.findRank(play.score);
                if (rank >= 0)
                {
                    highScores.addScore(play.nameField.getString(), play.score);
                }
                play.nameField = null;
                form = null;
                gameState = 5;
                canvas.setScreen(highScores);
            }
            else
            {
                play.nameField.setString(highScores.getDefaultName());
            }
            return;
        }
        if (command == cancelCommand)
        {
            intro = null;
            buildMenu();
            gameState = 3;
            canvas.setScreen(mainMenu);
            return;
        }
        if (command == okCommand)
        {
            alert = null;
            if (gameState == 16)
            {
                gameState = 0;
                play.resume();
                canvas.setScreen(play);
            }
            else
            {
                buildMenu();
                gameState = 3;
                canvas.setScreen(mainMenu);
            }
            return;
        }
        if (command == cancelEntryCommand || command == backToMenuCommand)
        {
            play.nameField = null;
            form = null;
            buildMenu();
            gameState = 3;
            canvas.setScreen(mainMenu);
            return;
        }
        if (command == exitCommand)
        {
            // destroyApp saves the scores before the MIDlet reports that it has ended.
            destroyApp(true);
            notifyDestroyed();
        }
    }

    /**
     * Stops any playing sound, stores the flag and rebuilds the status text from string 54 plus
     * string 56 when on or 55 when off. The menu row is updated only while the main menu is
     * showing. During loading, HighScores restores the setting while gameState is 101, so this
     * branch is skipped then.
     */
    public final void setSoundEnabled(boolean value)
    {
        stopSound();
        soundOn = value;
        statusText = getString(54) + "\n" + getString(55 + (soundOn ? 1 : 0));
        if (gameState == 3 && menuCommand != null && mainMenu.values != null)
        {
            mainMenu.values[5 + (menuOffset != 0 ? 0 : 1)] = soundOn ? 1 : 0;
            mainMenu.redraw();
        }
    }

    public final void playSound(int id)
    {
        playSound(id, true);
    }

    /**
     * Always stops the current sound first. It then plays id only if sound is on and that entry
     * loaded, passing 1 as the play argument when loop is true and 0 otherwise. Failures from the
     * sound API are swallowed.
     */
    public final void playSound(int id, boolean loop)
    {
        try
        {
            stopSound();
            if (soundOn && id >= 0 && id < sounds.length && sounds[id] != null)
            {
                currentSound = sounds[id];
                ((Sound) currentSound).play(loop ? 1 : 0);
            }
        }
        catch (Throwable e)
        {
        }
    }

    public final void stopSound()
    {
        try
        {
            if (currentSound != null)
            {
                ((Sound) currentSound).stop();
                currentSound = null;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns null when the resource cannot be read or the Sound constructor rejects the data.
     */
    public final Object loadSound(String filename)
    {
        Sound theSound = null;
        try
        {
            theSound = new Sound(readResource(filename), 1);
        }
        catch (Exception e)
        {
        }
        return theSound;
    }

    public final byte[] readResource(String filename)
    {
        try
        {
            byte[] temp = new byte[5000];
            InputStream stream = getClass().getResourceAsStream(filename);
            // The count from one read into the 5000-byte scratch buffer sets the array size. The
            // resource is then reopened and read again into that exactly sized array.
            byte[] soundBytes = new byte[stream.read(temp)];
            stream.close();
            stream = getClass().getResourceAsStream(filename);
            stream.read(soundBytes);
            stream.close();
            return soundBytes;
        }
        catch (Exception e)
        {
        }
        return null;
    }

    /**
     * Called with a menu row and its new value, but only the main menu's sound row reacts. A value
     * of -1 turns sound on; otherwise odd values mean on and even values mean off, so 2 gives off.
     * The returned 1 or 0 is the value the row should show, and every other row gets 0.
     */
    public final int onMenuItemChanged(int menuIndex, int item)
    {
        if (gameState == 3 && menuIndex == 5 + (menuOffset != 0 ? 0 : 1))
        {
            setSoundEnabled(item == -1 ? true : item % 2 != 0);
            return soundOn ? 1 : 0;
        }
        return 0;
    }
}
