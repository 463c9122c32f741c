/*
 * Pairs a proof type code with a title; toString gives the title, getValue the code.
 */
package com.dorrito.mobile;

import android.util.Pair;

class PodItem extends Pair<Integer, String> {

    public PodItem(int pTipo, String pTitulo) {
        super(pTipo, pTitulo);
    }

    @Override
    public String toString() {
        return second;
    }

    public int getValue() {
        return (int) first;
    }

}
