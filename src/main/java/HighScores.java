/*
 * Holds, draws and stores the best-times table: five levels of six entries, each a score and a
 * six-character name. Scores are remaining seconds out of 300, so a larger value is better and
 * each level is kept in descending order. The constructor fills in defaults, then overwrites them
 * from record 1 of the BestScores record store. That record also carries the games-played counter
 * and the sound setting. addScore inserts an entry and saves at once.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class HighScores extends MessageBox
{
    public static int ENTRY_COUNT = 6;
    public int[][] scores;
    public String[][] names;
    public static final String[] DEFAULT_NAMES = 
    {
        "Alex  ",
        "Boss  ",
        "Charly",
        "Don   ",
        "Eva   ",
        "Freddy"
    };
    /**
     * Controls the highlighted row and the title: -1 for plain viewing, otherwise the rank just
     * added.
     */
    public int selectedRow;
    public int currentLevel = 0;
    /**
     * The last name entered, shared by all instances and offered as the next default.
     */
    public static String lastName;

    public HighScores(App app)
    {
        super(app);
        scores = new int[5][ENTRY_COUNT];
        names = new String[5][ENTRY_COUNT];
        for (int i = 0; i < 5; i++)
        {
            scores[i][0] = 240;
            for (int j = 0; j < ENTRY_COUNT; j++)
            {
                // Defaults fall by 30 from 240 (240, 210, 180, 150, 120, 90), which display as 1 :
                // 00 up to 3 : 30.
                scores[i][j] = scores[i][0] - j * 30;
                names[i][j] = new String(DEFAULT_NAMES[j]);
            }
        }
        load();
        selectedRow = -1;
        // Needs the commands that App creates in loading stage 0.
        super.addCommand(App.cancelCommand);
    }

    public final void setLevel(int level)
    {
        currentLevel = level;
    }

    public final void paint(Graphics g)
    {
        g.setColor(0xFF);
        g.fillRect(0, 0, 176, 187);
        g.setFont(MenuScreen.boldFont);
        int y = MenuScreen.boldFontHeight;
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 176, y);
        g.setColor(0xFFFFFF);
        String title;
        // Uses string 2 for a new first place, strings 4 and 5 around the 1-based rank for any
        // other new entry, and string 3 for plain viewing.
        if (selectedRow == 0)
        {
            title = app.getString(2);
        }
        else
        {
            if (selectedRow > 0)
            {
                title = app.getString(4) + (selectedRow + 1) + app.getString(5);
            }
            else
            {
                title = app.getString(3);
            }
        }
        g.drawString(title, 88, 2, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0);
        g.drawRect(0, 0, 175, y + MenuScreen.itemFontHeight * ENTRY_COUNT);
        g.drawLine(0, y, 176, y);
        g.setFont(MenuScreen.itemFont);
        g.drawLine(115, y + MenuScreen.itemFontHeight * ENTRY_COUNT, 115, y);
        for (int i = 0; i < ENTRY_COUNT; i++)
        {
            if (selectedRow == i)
            {
                g.setColor(0xFFFF00);
                g.fillRect(0, y, 176, MenuScreen.itemFontHeight);
                g.setColor(0xFF);
                g.drawLine(115, y, 115, y + MenuScreen.itemFontHeight);
            }
            else
            {
                g.setColor(0xFFFF00);
            }

            // stored values count down from 300 seconds; show the time taken as m : ss
            String s = "";
            // For example, a stored 255 means 45 seconds used and prints 0 : 45, while 295 prints
            // 0 : 05 because of the leading zero.
            s += (300 - scores[currentLevel][i]) / 60 + " : ";
            if ((300 - scores[currentLevel][i]) % 60 < 10)
            {
                s += "0";
            }
            s += (300 - scores[currentLevel][i]) % 60;
            g.drawString(s, 175, y + 2, Graphics.TOP | Graphics.RIGHT);
            g.drawString(names[currentLevel][i], 2, y + 2, Graphics.TOP | Graphics.LEFT);
            g.setColor(0);
            y += MenuScreen.itemFontHeight;
            g.drawLine(0, y, 176, y);
        }
        g.setFont(MenuScreen.boldFont);
        g.setColor(0xFF0000);
        // The footer below the last row shows the current level's name.
        g.fillRect(0, y, 175, MenuScreen.itemFontHeight + 2);
        g.setColor(0);
        g.drawRect(0, y, 175, MenuScreen.itemFontHeight + 2);
        String levelString = App.levelNames[currentLevel];
        g.setColor(0xFFFFFF);
        g.drawString(levelString, 88, y + 1, Graphics.TOP | Graphics.HCENTER);
        super.paint(g);
    }

    /**
     * Returns the first row that this score strictly beats, so a tie goes below the existing
     * entry. Against the defaults, 200 gives rank 2, and 90 or less gives -1.
     */
    public final int findRank(int score)
    {
        for (int i = 0; i < ENTRY_COUNT; i++)
        {
            if (score > scores[currentLevel][i])
            {
                return i;
            }
        }
        return -1;
    }

    public final int addScore(String name, int score)
    {
        int rank = findRank(score);
        if (rank == -1)
        {
            return rank;
        }
        selectedRow = rank;
        if (name == null)
        {
            name = getDefaultName();
        }
        // Shifts the rows below rank down by one, starting from the bottom, which drops the last
        // entry and frees the slot.
        for (int i = ENTRY_COUNT - 1; i > rank; i--)
        {
            scores[currentLevel][i] = scores[currentLevel][i - 1];
            names[currentLevel][i] = names[currentLevel][i - 1];
        }
        scores[currentLevel][rank] = score;
        // Newlines become spaces, and the name is trimmed, then padded to at least six characters.
        // save needs that length because it writes six characters per name.
        names[currentLevel][rank] = name.replace('\n', ' ').trim();
        while (names[currentLevel][rank].length() < 6)
        {
            names[currentLevel][rank] += ' ';
        }
        save();
        // Keeps the padded name for getDefaultName, which trims it again.
        lastName = new String(names[currentLevel][rank]);
        return rank;
    }

    public final String getDefaultName()
    {
        if (lastName != null)
        {
            return lastName.trim();
        }
        return app.getString(1);
    }

    public final boolean isValidName(String s)
    {
        // A name counts only if something other than whitespace remains after newlines become
        // spaces.
        return s.replace('\n', ' ').trim().compareTo("") != 0;
    }

    public final void load()
    {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try
        {
            // Opens the store, creating it if needed. An empty store gets the default table at
            // once, so record 1 exists for later saves. Any read error keeps the defaults plus
            // whatever rows were read before the error.
            RecordStore recStore = RecordStore.openRecordStore("BestScores", true);
            if (recStore.getNumRecords() == 0)
            {
                recStore.closeRecordStore();
                save();
            }
            else
            {
                byte[] record = recStore.getRecord(1);
                recStore.closeRecordStore();
                if (record != null)
                {
                    bais = new ByteArrayInputStream(record);
                    dis = new DataInputStream(bais);
                    // The layout matches save: games played, the sound flag, then for each level
                    // and row a score and six chars. That totals 8 + 30 × 16 = 488 bytes.
                    PuzzleScreen.gamesPlayed = dis.readInt();
                    // Restores the sound setting through App, so the status text follows it.
                    app.setSoundEnabled(dis.readInt() != 0);
                    for (int i = 0; i < 5; i++)
                    {
                        for (int j = 0; j < ENTRY_COUNT; j++)
                        {
                            scores[i][j] = dis.readInt();
                            char[] temp = new char[6];
                            for (int k = 0; k < 6; k++)
                            {
                                temp[k] = ' ';
                            }
                            for (int k = 0; k < 6; k++)
                            {
                                temp[k] = dis.readChar();
                            }
                            names[i][j] = new String(temp);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    public final void save()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            dos.writeInt(PuzzleScreen.gamesPlayed);
            dos.writeInt(app.soundOn ? 1 : 0);
            for (int i = 0; i < 5; i++)
            {
                for (int j = 0; j < ENTRY_COUNT; j++)
                {
                    dos.writeInt(scores[i][j]);
                    for (int k = 0; k < 6; k++)
                    {
                        // Only the first six characters of each name are written, so a longer name
                        // comes back cut to six after a reload.
                        dos.writeChar(names[i][j].toCharArray()[k]);
                    }
                }
            }
        }
        catch (IOException e)
        {
            return;
        }
        byte[] record = baos.toByteArray();
        try
        {
            // Opened without create, so the store must already exist; load creates it.
            RecordStore recStore = RecordStore.openRecordStore("BestScores", false);
            // Record 1 is overwritten when the store has a record; otherwise the data is added as
            // the first record.
            if (recStore.getNumRecords() > 0)
            {
                recStore.setRecord(1, record, 0, record.length);
            }
            else
            {
                recStore.addRecord(record, 0, record.length);
            }
            recStore.closeRecordStore();
        }
        catch (Exception e)
        {
            return;
        }
    }
}
