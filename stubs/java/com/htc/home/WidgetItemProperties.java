package com.htc.home;

/**
 * Stand-in for the home-screen host's extra properties of a widget item. The plug-in only hands
 * a new one back; the host reads nothing from it here.
 */
public class WidgetItemProperties {
}
