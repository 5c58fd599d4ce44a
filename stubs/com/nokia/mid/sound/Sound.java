/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves: reads a tone in the Smart
 * Messaging ringing-tone format and plays its notes through javax.microedition.media.Manager
 * on a thread of its own.
 */
package com.nokia.mid.sound;

import javax.microedition.media.Manager;

public class Sound implements Runnable {
    public static final int FORMAT_TONE = 1;
    private static final int[] TEMPO = { 25, 28, 31, 35, 40, 45, 50, 56, 63, 70, 80, 90, 100, 112,
            125, 140, 160, 180, 200, 225, 250, 285, 320, 355, 400, 450, 500, 565, 635, 715, 800, 900 };

    private int[] notes = new int[0];      // pairs of MIDI note (-1 rest) and milliseconds
    private int gain = 100;
    private int loops;
    private volatile Thread player;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    /**
     * The type argument is ignored here, so any data is parsed as a ringing tone; on Nokia
     * handsets the type selects the format of the data.
     */
    public void init(byte[] data, int type) {
        stop();
        notes = parse(data);
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
        stop();
        loops = loop;
        player = new Thread(this);
        player.start();
    }

    public void stop() {
        // Only clears the player, so the note in progress finishes its sleep before the thread
        // stops, whereas Nokia's stop ends the sound at once.
        player = null;
    }

    public void run() {
        Thread me = Thread.currentThread();
        for (int n = 0; (loops == 0 || n < loops) && player == me; n++) {
            for (int i = 0; i < notes.length && player == me; i += 2) {
                try {
                    if (notes[i] >= 0) Manager.playTone(notes[i], notes[i + 1], gain);
                    Thread.sleep(notes[i + 1]);
                } catch (Exception e) {
                    player = null;
                }
            }
        }
    }

    /** Bit reader over the ringing-tone commands: notes with their scale, tempo and style. */
    private static int[] parse(byte[] data) {
        int[] out = new int[0];
        int[] bit = { 0 };
        try {
            int commands = bits(data, bit, 8);
            int songType = 0;
            for (int c = 0; c < commands && songType == 0; c++) {
                int command = bits(data, bit, 7);
                if (command == 0x1D) songType = bits(data, bit, 3);
                else bit[0] = (bit[0] + 7) & ~7;                 // filler to the octet
            }
            bits(data, bit, bits(data, bit, 4) * 8);          // title
            int patterns = bits(data, bit, 8);
            int scale = 1, tempo = 63;
            for (int p = 0; p < patterns; p++) {
                bits(data, bit, 3 + 2 + 4);                     // header, pattern id, loop
                int count = bits(data, bit, 8);
                for (int i = 0; i < count; i++) {
                    int id = bits(data, bit, 3);
                    if (id == 1) {
                        int note = bits(data, bit, 4), duration = bits(data, bit, 3);
                        int spec = bits(data, bit, 2);
                        int ms = 240000 / tempo >> duration;
                        ms = spec == 1 ? ms * 3 / 2 : spec == 2 ? ms * 7 / 4 : spec == 3 ? ms * 2 / 3 : ms;
                        int[] grown = new int[out.length + 2];
                        System.arraycopy(out, 0, grown, 0, out.length);
                        grown[out.length] = note == 0 ? -1 : 44 + 12 * scale + note;
                        grown[out.length + 1] = ms;
                        out = grown;
                    } else if (id == 2) {
                        scale = bits(data, bit, 2);
                    } else if (id == 3) {
                        bits(data, bit, 2);
                    } else if (id == 4) {
                        tempo = TEMPO[bits(data, bit, 5)];
                    } else if (id == 5) {
                        bits(data, bit, 4);
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // a tone cut short plays the notes read so far
        }
        return out;
    }

    private static int bits(byte[] data, int[] bit, int n) {
        int v = 0;
        for (int i = 0; i < n; i++, bit[0]++) {
            v = (v << 1) | ((data[bit[0] >> 3] >> (7 - (bit[0] & 7))) & 1);
        }
        return v;
    }
}
