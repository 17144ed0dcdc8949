/*
 * Contract for a chart entry: a name and description, plus building a GraphicalView from a
 * Context.
 */
package com.example.achartengine;

import android.content.Context;

import org.achartengine.GraphicalView;

public interface IDemoChart {
String NAME = "name";
String DESC = "desc";
String getName();
String getDesc();
GraphicalView execute(Context context);
}
