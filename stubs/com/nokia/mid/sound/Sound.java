/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves: the phone's tone player is a
 * device, so this keeps the tone sequence and prints one line for each play.
 */
package com.nokia.mid.sound;

public class Sound
{
    private byte[] data;
    private int gain;

    /**
     * The type argument is ignored here, unlike Nokia's Sound, which takes it as the data format.
     */
    public Sound(byte[] data, int type)
    {
        this.data = data;
    }

    public void setGain(int gain)
    {
        this.gain = gain;
    }

    public void play(int loops)
    {
        System.out.println("Sound: played a tone sequence of " + data.length + " bytes at gain "
                + gain + ", " + loops + " time(s)");
    }
}
