/*
 * Stand-in for the phone's Nokia UI API tone player (com.nokia.mid.sound.Sound), a device that no
 * registry serves: it keeps its data and whether it is playing, and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound
{
    private byte[] data;
    private boolean playing;

    public Sound(byte[] data, int type)
    {
        if (data == null)
        {
            throw new IllegalArgumentException("no sound data");
        }
        this.data = data;
    }

    /**
     * Unlike the device class, this makes no sound, ignores loop, and has ignored type as well.
     */
    public void play(int loop)
    {
        playing = true;
    }

    public void stop()
    {
        playing = false;
    }
}
