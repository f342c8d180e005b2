// Stand-in for the Interlude loading dialog (com.twisty.interlude.lib), which no registry
// serves: only the members this app calls.
package com.twisty.interlude.lib;

/** The spinner's look. */
public enum IndicatorType {
    BallClipRotatePulseIndicator
}
