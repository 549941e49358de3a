package com.rallerel.video.player.view_controllers;

import android.view.View;

/**
 * What a list row reports to its screen: a tap, a long press and a tap on its options control.
 */
public interface ItemActionListener {

    void onItemClick(int position, View view);

    void onItemLongClick(int position, View view);

    void onOptionsClick(int position, View view);
}
