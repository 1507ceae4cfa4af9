/*
 * Wraps one Event in a single-line, vertically centred white label whose background selector
 * supplies the highlighted look; getEvent lets a click or focus handler find the event the view
 * stands for.
 */
package com.raltavo.beinsports.view.component;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.raltavo.beinsports.R;
import com.raltavo.beinsports.model.Event;

/**
 * One event in the guide's grid: its title, highlighted while selected.
 */
public class EventGuideView extends TextView {

    private final Event event;

    public EventGuideView(Context context, Event event) {
        super(context);
        this.event = event;
        setText(event.getTitle());
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER_VERTICAL);
        setSingleLine(true);
        // Padding is in raw pixels, not density-independent units.
        setPadding(8, 0, 8, 0);
        setBackgroundResource(R.drawable.guide_daybutton_selector);
    }

    public Event getEvent() {
        return event;
    }
}
