/*
 * Drives a horizontally scrolling guide in which the caption TimeLayout converts between times and
 * x positions, and every channel row uses the same bounds. The constructor builds the day buttons
 * and half-hour labels, and ChannelLoader later adds the channel rows and triggers the first
 * scroll. Each grid scroll reaches onLayoutChange, which mirrors the hours strip, moves the now
 * tick, updates the day selection and calls loadDay for the days in view. loadDay posts work that
 * places one day's events into every row. The pickers and day buttons only scroll the grid and
 * leave the loading to onLayoutChange.
 */
package com.raltavo.beinsports.view.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltavo.beinsports.R;
import com.raltavo.beinsports.model.Channel;
import com.raltavo.beinsports.model.ChannelList;
import com.raltavo.beinsports.model.Event;
import com.raltavo.beinsports.model.ProductList;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import unnamed.AppUtils;
import unnamed.LayoutChangeListener;
import unnamed.SessionStore;

/**
 * Scrollable TV guide: a day strip, a row of half-hour labels and one row of events per channel.
 * All of these share one time axis, from midnight UTC today to four days later. Channel rows are
 * built by ChannelLoader. Event data is added one day at a time as the grid opens and scrolls.
 */
public class TvGuideView extends RelativeLayout implements LayoutChangeListener {
    /**
     * Hours matching the entries of R.array.hour_time, in the same order.
     */
    private static final int[] HOUR_VALUES = { 7, 13, 21, 3 };
    
	/**
	 * Package-visible because ChannelLoader fills the channel list, the two list layouts and the
	 * row map, and reads the caption, tick and listeners.
	 */
	ObservableHorizontalScrollView gridScrollView;
	private ObservableHorizontalScrollView hoursScrollView;
	LinearLayout channelListLayout;
	LinearLayout programListLayout;
	ImageView tickImage;
	TimeLayout timeCaption;
	/**
	 * Shared by every event's click handler, so at most one event view is selected at a time
	 * across all rows.
	 */
	View selectedEventView = null;
	ChannelList channels;
    ProductList productList;
	/**
	 * One event row per channel uuid. ChannelLoader writes it and loadDay reads it.
	 */
	Map<String, TimeLayout> channelLayouts = new HashMap<>();
    RelativeLayout progressBar;

	/**
	 * firstLoad decides which day is loaded the first time the selected day changes. loadingDay
	 * makes a posted day load skip its work while another is running.
	 */
	private boolean firstLoad = true;
	private boolean loadingDay = false;
	/**
	 * Runs every minute: moves "now", then moves the tick. It reschedules itself, so it keeps
	 * running as long as the view's handler does.
	 */
	private final Runnable clockRefresher = new Runnable() {
		public void run() {
			nowCalendar.setTime(new Date());
			updateTick();
			postDelayed(clockRefresher, 60000L);
		}
	};
    Calendar nowCalendar;
    Calendar utcStart;
    Calendar utcEnd;
    private Calendar windowStart;
    private Calendar windowEnd;
	/**
	 * Day-of-year numbers already queued by loadDay. Nothing removes entries, so a day is queued
	 * at most once for the life of the view.
	 */
	private List<Integer> loadedDays = new ArrayList<>();
	private int channelTextSize;
	private Context context;
	
	OnEventGuideViewSelectedListener eventSelectedListener;
    OnChannelGuideViewSelectedListener channelSelectedListener;

	/**
	 * Day currently shown in the grid, at 00:00 in the default timezone.
	 */
	private Calendar selectedDay;

	Button todayButton;

	public TvGuideView(Context context) {
		this(context, null);
	}
	
	public TvGuideView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TvGuideView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;

		initLayout(context);
	}

	private void initLayout(Context context) {
		channelTextSize = (int) context.getResources().getDimension(R.dimen.guide_channellist_textSize);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null)
			inflater.inflate(R.layout.tv_guide_view, this);

		this.gridScrollView = (ObservableHorizontalScrollView) findViewById(R.id.scrollhGird);
		this.hoursScrollView = (ObservableHorizontalScrollView) findViewById(R.id.scrollhHours);
		this.timeCaption = (TimeLayout) findViewById(R.id.tlCaption);
		this.channelListLayout = (LinearLayout) findViewById(R.id.lstChannels);
		this.programListLayout = (LinearLayout) findViewById(R.id.lstPrograms);
        this.progressBar = (RelativeLayout) findViewById(R.id.progressBar);

        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        
        // A whole number of pixels per minute divided by 60,000 ms. With a 1080 px wide display:
        // 1080/4 = 270, and 270/30 = 9, so 9 px a minute puts a half-hour slot at a quarter of the
        // screen. Under the SessionStore flag, 270/60 gives 4 px a minute instead.
        timeCaption.setFactor(Math.round((size.x / 4) / 30) / (60 * 1000f));
        if (SessionStore.isYouboraEnabled()) {
            timeCaption.setFactor(Math.round((size.x / 4) / 60) / (60 * 1000f));
        }

        tickImage = (ImageView) findViewById(R.id.imgTick);

		nowCalendar = Calendar.getInstance();

        // The clock is first refreshed one minute after construction.
        postDelayed(clockRefresher, 60000L);

		gridScrollView.setOnScrollChangedListener(this);
		hoursScrollView.setOnScrollChangedListener(this);

        utcStart = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		AppUtils.resetTimeOfDay(utcStart);

        utcEnd = (Calendar) utcStart.clone();
        utcEnd.add(Calendar.DAY_OF_YEAR, 4);

        // Starts at the construction instant rather than midnight, so the first midnight value
        // computed in onLayoutChange almost always differs and counts as a change.
        selectedDay = Calendar.getInstance();


		// Cargar los dias
		if(findViewById(R.id.tv_guide_days_container) != null) {
            LinearLayout hsLinearLayout = (LinearLayout) findViewById(R.id.tv_guide_days_container);
            Calendar tempCal = (Calendar) utcStart.clone();
            Calendar tempCal2 = (Calendar) utcStart.clone();
            tempCal2.add(Calendar.DAY_OF_YEAR, 1);
            // The comparison is inclusive, so the loop builds five buttons: utcStart's day and
            // each of the next four days, including utcEnd's.
            while (tempCal.compareTo(utcEnd) <= 0) {
                TextView button = new TextView(this.context);
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1.0f
                );
                button.setLayoutParams(lp2);
                button.setGravity(Gravity.CENTER);
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tv_guide_view_daysbtns_textSize));
                button.setTextColor(getResources().getColorStateList(R.color.guide_txt_day));
                button.setBackground(getResources().getDrawable(R.drawable.guide_daybutton_selector));
                button.setPadding(0, 0, 0, 0);
                // Only the first button starts selected, and onLayoutChange moves the selection as
                // the grid scrolls. Labels are the day name with its first letter upper-cased and
                // then the day of month. Under the flag the full name is used, otherwise only the
                // first two letters. A day name shorter than two characters would make substring
                // throw.
                if (tempCal.compareTo(utcStart) == 0) {
                    String dayName = AppUtils.getDayName((Calendar) tempCal.clone(), getContext());
                    int dayNo = tempCal.get(Calendar.DAY_OF_MONTH);
                    if (SessionStore.youboraEnabled) {
                        button.setText(dayName.substring(0, 1).toUpperCase() + dayName.substring(1) + " " + String.valueOf(dayNo));
                    } else {
                        button.setText(dayName.substring(0, 1).toUpperCase() + dayName.substring(1 , 2) + " " + String.valueOf(dayNo));
                    }
                    button.setSelected(true);
                } else {
                    String dayName = AppUtils.getDayName((Calendar) tempCal.clone(), getContext());
                    int dayNo = tempCal.get(Calendar.DAY_OF_MONTH);
                    if (SessionStore.youboraEnabled) {
                        button.setText(dayName.substring(0, 1).toUpperCase() + dayName.substring(1) + " " + String.valueOf(dayNo));
                    } else {
                        button.setText(dayName.substring(0, 1).toUpperCase() + dayName.substring(1, 2) + " " + String.valueOf(dayNo));
                    }
                }
                Calendar cal = (Calendar) tempCal.clone();
                // The tag is how both dayButtonListener and onLayoutChange identify a button's
                // day, so all three places must format dates with the same dayDateFormat.
                button.setTag(AppUtils.dayDateFormat.format(cal.getTime()));
                button.setOnClickListener(dayButtonListener);
                hsLinearLayout.addView(button);
                tempCal.add(Calendar.DAY_OF_YEAR, 1);
            }
        }

		this.timeCaption.setBounds(utcStart, utcEnd);

        // Rounds the start down to the hour unless the minute is past 30. A minute of exactly 30
        // also gives 0.
        int startMinutes = utcStart.get(Calendar.MINUTE) > 30 ? 30 : 0;
        Calendar currentSlot = new GregorianCalendar(
                utcStart.get(Calendar.YEAR),
                utcStart.get(Calendar.MONTH),
                utcStart.get(Calendar.DAY_OF_MONTH),
                utcStart.get(Calendar.HOUR_OF_DAY),
                startMinutes);
        Calendar nextSlot = (Calendar) currentSlot.clone();
		nextSlot.add(Calendar.MINUTE, 30);

        while (currentSlot.getTimeInMillis() < utcEnd.getTimeInMillis()) {
			TextView txtSlotLabel = new TextView(getContext());
			txtSlotLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			txtSlotLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, channelTextSize);
			// The day strip's presence selects the label style, the same check that decides
			// whether day buttons were built.
			if(findViewById(R.id.tv_guide_days_container) != null) {
                txtSlotLabel.setTypeface(null, Typeface.NORMAL);
				txtSlotLabel.setTextColor(getResources().getColorStateList(R.color.guide_txt_day));
				txtSlotLabel.setBackground(getResources().getDrawable(R.drawable.guide_hourcaption_background));
				txtSlotLabel.setPadding(10, 10, 0, 10);
			} else {
                txtSlotLabel.setTypeface(null, Typeface.BOLD);
				txtSlotLabel.setTextColor(Color.WHITE);
			}
			txtSlotLabel.setText(AppUtils.timeFormat.format(currentSlot.getTime()));

			timeCaption.addSlot(txtSlotLabel, currentSlot, nextSlot);

			// Both calendars are cloned before advancing, so the pair already passed to addSlot is
			// never changed afterwards.
			currentSlot = (Calendar) currentSlot.clone();
            currentSlot.add(Calendar.MINUTE, 30);
			nextSlot = (Calendar) nextSlot.clone();
            nextSlot.add(Calendar.MINUTE, 30);
		}
	}

	View.OnClickListener dayPickerListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			// Entry 0 is "today", and entries 1 to 3 are the names of the next three days, counted
			// from now.
			Calendar dayStart = Calendar.getInstance();

			String[] items = new String[4];
			items[0] = getResources().getString(R.string.txttoday);
			for (int i = 1; i < 4; i++) {
                dayStart.add(Calendar.DAY_OF_YEAR, 1);

				items[i] = AppUtils.dayNameFormat.format(dayStart.getTime());
			}

			new AlertDialog.Builder(getContext())
					.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Calendar dest = Calendar.getInstance();

							// "Today" centres the current instant. Another day keeps the time of
							// day now at the grid's centre: with 14:20 centred and entry 2 chosen,
							// the grid centres two days ahead at 14:20.
							if (which != 0) {
								dest.add(Calendar.DAY_OF_YEAR, which);
                                Calendar now = getCentralTime();
                                dest.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
                                dest.set(Calendar.MINUTE, now.get(Calendar.MINUTE));

							}

							scrollToTime(dest);
						}
					})
					.show();
		}
	};

	private View.OnClickListener hourPickerListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            String[] items = getResources().getStringArray(R.array.hour_time);

            new AlertDialog.Builder(getContext()).setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Calendar centralTime = getCentralTime();
                    centralTime.set(Calendar.MINUTE, 0);
                    centralTime.set(Calendar.HOUR_OF_DAY, HOUR_VALUES[which]);
                    scrollToTime(centralTime);
                }
            }).show();
        }
    };

    private View.OnClickListener dayButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Captured when the button is clicked, not when the posted work runs.
            final Calendar day = Calendar.getInstance();

            postDelayed(new Runnable() {
                @Override
                public void run() {

                    try {
                        /**
                         * Si la fecha del dia coincide con el dia actual, no se cambia a las 00:00 sino
                         * a las horas correspondientes
                         */
                        if (((String)v.getTag()).equals(AppUtils.dayDateFormat.format(day.getTime()))) {
                            scrollToTime(day);
                        } else {
                            day.setTime(AppUtils.dayDateFormat.parse((String) v.getTag()));
                            // Puts the day's start at the left edge, plus 1 dp, so that the
                            // left-edge time falls inside the chosen day rather than on its
                            // boundary.
                            TvGuideView.this.gridScrollView.scrollTo(
                                    TvGuideView.this.timeCaption.timeToX(day) +
                                            (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()), 0);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }, 0L);


        }
    };

	@Override
	public final void onLayoutChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
		// A call with an unchanged position does nothing. This is why callers that want a refresh
		// pass an old position that cannot match.
		if (scrollX != oldScrollX || scrollY != oldScrollY) {
			// The hours strip only moves the grid. The grid's own scroll event then does the tick,
			// day and loading work.
			if (view == hoursScrollView)
				gridScrollView.scrollTo(scrollX, scrollY);
			else if (view == gridScrollView) {
				hoursScrollView.scrollTo(scrollX, scrollY);
				updateTick();

                Calendar scrollDayNearer = null;

                // With a today button there is no day strip: the button shows "today" or a short
                // day name for the day at the left edge. No selected-day tracking happens in this
                // branch.
                if (todayButton != null) {
                    Calendar dayStart = timeCaption.xToTime(scrollX);

                    if (dayStart.get(Calendar.DAY_OF_YEAR) == nowCalendar.get(Calendar.DAY_OF_YEAR)) {
                        todayButton.setText(getResources().getString(R.string.txttoday));
                    } else {
                        todayButton.setText(AppUtils.shortDayFormat.format(dayStart.getTime()));
                    }
                } else {
                    // Descubrir que dia esta seleccionado
                    Calendar dayStart = timeCaption.xToTime(scrollX + 10);
                    dayStart.setTimeZone(TimeZone.getDefault());
                    AppUtils.resetTimeOfDay(dayStart);

                    // Only a change of day updates the day buttons and queues the window days. A
                    // button whose tag does not match the day is simply left unselected.
                    if (selectedDay.compareTo(dayStart) != 0) {
                        LinearLayout hsLinearLayout = (LinearLayout) findViewById(R.id.tv_guide_days_container);
                        if(hsLinearLayout != null) {
                            for (int i = 0; i < hsLinearLayout.getChildCount(); i++) {
                                View buttonView = hsLinearLayout.getChildAt(i);
                                buttonView.setSelected(false);
                            }
                            TextView btn = (TextView) hsLinearLayout.findViewWithTag(AppUtils.dayDateFormat.format(dayStart.getTime()));
                            if (btn != null) {
                                btn.setSelected(true);
                            }
                        }

                        // First change: load the selected day itself. Later changes: load the day
                        // after it as well. Either way, scrollDayNearer then queues the selected
                        // day, which loadDay skips if it is already queued.
                        if (firstLoad) {
                            selectedDay = (Calendar) dayStart.clone();

                            windowEnd = (Calendar) selectedDay.clone();
                            windowStart = (Calendar) selectedDay.clone();

                            windowStart.add(Calendar.DATE, 0);
                            windowEnd.add(Calendar.DATE, 1);
                            loadDay(windowStart);
                            firstLoad = false;
                            scrollDayNearer = dayStart;
                        } else {
                            selectedDay = (Calendar) dayStart.clone();

                            windowEnd = (Calendar) selectedDay.clone();
                            windowStart = (Calendar) selectedDay.clone();

                            windowStart.add(Calendar.DATE, 0);
                            windowEnd.add(Calendar.DATE, 1);
                            loadDay(windowEnd);
                            scrollDayNearer = dayStart;
                        }
                    }
                }

                // Without a new selected day, the day at the left edge is loaded instead. Either
                // way, the day at the right edge is loaded too, so a view spanning midnight gets
                // both days.
                if (scrollDayNearer != null) {
                    loadDay(scrollDayNearer);
                } else {
                    // Load the day at the left edge
                    Calendar from = timeCaption.xToTime(gridScrollView.getScrollX());
                    AppUtils.resetTimeOfDay(from);

                    loadDay(from);
                }

                // Load the day at the right edge
                Calendar to = timeCaption.xToTime(gridScrollView.getScrollX() + gridScrollView.getWidth());
                AppUtils.resetTimeOfDay(to);

                loadDay(to);
			}
		}
	}

	private void updateTick() {
		// The x position of now inside the visible part of the grid, centred on the tick. For
		// example, now at x 2000, scroll 1800 and tick width 20 give 190.
		int leftScroll = timeCaption.timeToX(nowCalendar) - gridScrollView.getScrollX() - tickImage.getWidth() / 2;
		// A negative position means now is left of the visible area. The tick is then parked at
		// -100 so it is out of view.
		tickImage.setX(leftScroll < 0 ? -100 : leftScroll + gridScrollView.getX());
	}

	private void loadDay(final Calendar day) {
        // Days at or past utcEnd lie outside the axis and are ignored.
        if (day.getTimeInMillis() < utcEnd.getTimeInMillis()) {
            // The day is recorded before the posted work runs. A later call for the same
            // day-of-year does nothing, even if that work skipped because productList was null or
            // another load was running.
            if (!loadedDays.contains(day.get(Calendar.DAY_OF_YEAR))) {
                progressBar.setVisibility(View.VISIBLE);
                loadedDays.add(day.get(Calendar.DAY_OF_YEAR));
                final Calendar dayEnd = (Calendar) day.clone();
                dayEnd.add(Calendar.DATE, 1);

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The events of the day passed in are placed.
                        if (!loadingDay && productList != null) {
                            loadingDay = true;

                            for (final Channel channel : channels) {
                                TimeLayout tl = channelLayouts.get(channel.getUuid());

                                if (channel.getEvents() != null) {
                                    boolean order = true;
                                    // Assumes each channel's events are sorted by start. The loop
                                    // stops at the first event starting at or after dayEnd.
                                    for (int i = 0; i < channel.getEvents().size() && order ; i++) {
                                        Event event = channel.getEvents().get(i);
                                        Calendar calendar = GregorianCalendar.getInstance();
                                        // Event timestamps are in seconds, hence the
                                        // multiplication by 1000.
                                        calendar.setTime(new Date(event.getEmission().getStart().getTimestamp() * 1000L));

                                        // An event starting exactly at midnight belongs to the day
                                        // it opens.
                                        if (!calendar.before(day) && calendar.before(dayEnd)) {
                                            // An event that starts before midnight and runs into
                                            // the next day is placed only with the day it starts
                                            // in. The end time passed to addSlot lets it extend
                                            // past midnight.
                                            EventGuideView eventGuideView = new EventGuideView(getContext(), event);
                                            eventGuideView.setOnClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                EventGuideView txtEventView = (EventGuideView) v;
                                                if (selectedEventView != null)
                                                    selectedEventView.setSelected(false);

                                                selectedEventView = txtEventView;
                                                selectedEventView.setSelected(true);

                                                if (eventSelectedListener != null)
                                                    eventSelectedListener.onEventSelected(txtEventView.getEvent(), channel);

                                                }
                                            });

                                            Calendar end = GregorianCalendar.getInstance();
                                            end.setTime(new Date(event.getEmission().getEnd().getTimestamp() * 1000L));

                                            tl.addSlot(eventGuideView, calendar, end);
                                        } else if(!calendar.before(dayEnd)) {
                                            // Terminar esto porque ya sabemos que no hay más eventos en este canal
                                            order = false;
                                        }
                                    }
                                }
                                tl.invalidate();
                            }

                            programListLayout.invalidate();

                            // The old position 0,0 forces the listener to run again, so the newly
                            // placed days can lead to neighbouring days being queued. When the
                            // grid sits at x 0, y 0, the call does nothing.
                            onLayoutChange(gridScrollView, gridScrollView.getScrollX(), gridScrollView.getScrollY(), 0, 0);

                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                        progressBar.setVisibility(View.GONE);
                                }
                            }, 200L);
                            // Cleared in the same run that set it, after the progress bar's hiding
                            // has been queued 200 ms ahead.
                            loadingDay = false;
                        }
                    }
                }, 0L);
            }
        }
	}	

	public Calendar getCentralTime() {
		// The time at the pixel in the middle of the visible grid. The day picker and hour picker
		// use it to keep the time of day or the day.
		int centralPixel = gridScrollView.getScrollX() + gridScrollView.getWidth() / 2;

		return timeCaption.xToTime(centralPixel);
	}

	public final void scrollToTime(Calendar time) {
		// Centres the given time by scrolling so that it sits half the grid's width from the left
		// edge.
		gridScrollView.scrollTo(timeCaption.timeToX(time) - gridScrollView.getWidth() / 2, 0);
	}

	public void setOnEventGuideViewSelectedListener(OnEventGuideViewSelectedListener listener) {
		this.eventSelectedListener = listener;
	}

    public void setOnChannelGuideViewSelectedListener(OnChannelGuideViewSelectedListener listener) {
        this.channelSelectedListener = listener;
    }

	public static interface OnEventGuideViewSelectedListener {
		public void onEventSelected(Event event, Channel ch);
	}

    public static interface OnChannelGuideViewSelectedListener {
        public void onChannelSelected(Channel ch);
    }

    public ProductList getProductList() {
        return productList;
    }

    public void setProductList(ProductList productList) {
        this.productList = productList;
    }
}
