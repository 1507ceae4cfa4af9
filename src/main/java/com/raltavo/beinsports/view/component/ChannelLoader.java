/*
 * Builds the guide's channel column and the empty event rows beside it, working directly on the
 * TvGuideView's package-visible fields. It flattens the channels of every product into one list.
 * For each channel it adds a logo cell to the channel list and a TimeLayout row to the program
 * list. It then schedules the first scroll to the current time, which loads the first day, and
 * hooks the today button to the day picker.
 */
package com.raltavo.beinsports.view.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.raltavo.beinsports.R;
import com.raltavo.beinsports.model.Channel;
import com.raltavo.beinsports.model.ChannelList;
import com.raltavo.beinsports.model.Product;

import unnamed.AppUtils;

public final class ChannelLoader implements Runnable {
    final TvGuideView guide;

    public ChannelLoader(TvGuideView view) {
        guide = view;
    }

    @Override
    public final void run() {
        TvGuideView view = guide;

        // A new list on every run. Order follows the products, then each product's channels, and a
        // channel listed in two products is added twice.
        view.channels = new ChannelList();

        for (Product p : view.productList) {
            for (int i = 0; i < p.getChannels().size(); i++) {
                view.channels.add(p.getChannels().get(i));
            }
        }

        for (final Channel channel : view.channels) {
            final FrameLayout fl = new FrameLayout(view.getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    (int) view.getContext().getResources().getDimension(R.dimen.guide_channellist_item_width),
                    (int) view.getContext().getResources().getDimension(R.dimen.guide_channellist_item_height)
            );
            fl.setLayoutParams(lp);

            LayoutInflater inflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.channel_list_guide_item, fl);

            ImageView iv = (ImageView)fl.findViewById(R.id.iv_ChannelLogo);

            AppUtils.loadImage(iv, channel.getLogo(), view.getContext());

            fl.setTag(channel);

            // The channel is read back from the tag, and the listener is looked up at click time,
            // so a listener set after this run still receives clicks.
            fl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (guide.channelSelectedListener != null) {
                        guide.channelSelectedListener.onChannelSelected((Channel) fl.getTag());
                    }
                }
            });
            view.channelListLayout.addView(fl);

            TimeLayout tl = new TimeLayout(view.getContext());

            // Row width is the caption's measured width, which stays 0 until the caption has gone
            // through a measure pass.
            lp = new LinearLayout.LayoutParams(
                    view.timeCaption.getMeasuredWidth(),
                    (int)view.getContext().getResources().getDimension(R.dimen.guide_channellist_item_height)
            );
            tl.setBounds(view.utcStart, view.utcEnd);

            // loadDay finds each channel's row through this map. For a repeated uuid only the last
            // row stays in it.
            view.channelLayouts.put(channel.getUuid(), tl);

            view.programListLayout.addView(tl, lp);
        }

        // Deferred by 100 ms because scrollToTime and onLayoutChange read the grid's width and
        // scroll position, and the rows added above have not been laid out yet.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                guide.scrollToTime(guide.nowCalendar);
                // Near the axis start the centring is clamped to 0, where the grid already is,
                // so nothing scrolls: the shown day is loaded here, with an old position of -1.
                guide.onLayoutChange(guide.gridScrollView, guide.gridScrollView.getScrollX(), 0, -1, 0);
                guide.tickImage.setVisibility(View.VISIBLE);
            }
        }, 100L);

        if (guide.todayButton != null) {
            guide.todayButton.setOnClickListener(guide.dayPickerListener);
        }
    }
}
