package com.htc.home;

/**
 * Stand-in for the home-screen host's interface of one entry in its widget list.
 */
public interface WidgetItemInterface {
    WidgetViewInterface createWidgetView();

    WidgetItemProperties getExtraProperties();

    int getIconResource();

    String getName();

    int getTextResource();
}
