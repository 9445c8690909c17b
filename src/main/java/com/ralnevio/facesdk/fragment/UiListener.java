/*
 * A single callback the host activity implements to learn that the close control was pressed.
 */
package com.ralnevio.facesdk.fragment;

/**
 * What every SDK fragment reports to its activity.
 */
public interface UiListener {
    void onCloseClicked();
}
