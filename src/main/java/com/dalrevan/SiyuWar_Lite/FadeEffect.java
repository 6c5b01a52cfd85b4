package com.dalrevan.SiyuWar_Lite;

/**
 * State of the splash fade (GameView's drawFadeEffect advances it). flags: 1 = fade done,
 * 2 = frames done.
 */
class FadeEffect {
    static int flags;
    static int phase;
    static int alpha;
    static int timer;
    static int index;
    static int holdTime;
    // frame list; a 0 entry advances to the next one
    static int[] frames = { 0 };
}
