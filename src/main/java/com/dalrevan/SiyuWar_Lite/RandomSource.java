/*
 * Only creates and drops a Random when the class first initializes.
 */
package com.dalrevan.SiyuWar_Lite;

import java.util.Random;

class RandomSource {
    static {
        new Random();
    }

    RandomSource() {
    }
}
