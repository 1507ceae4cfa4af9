/*
 * Binds a list of streams to a recycler view, one row per stream. Each row shows the title, a
 * formatted start date, an image, a live button and alternating row colours. Each holder keeps the
 * stream it shows, and the row's click handler reads that field at click time, so a reused holder
 * reports its current stream. Clicks go to the optional listener given to the constructor.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltavo.beinsports.R;
import com.raltavo.beinsports.model.Stream;
import com.raltavo.beinsports.model.StreamList;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

final public class StreamAdapter extends RecyclerView.Adapter {
    /**
     * May be null, in which case row clicks do nothing.
     */
    final OnStreamClickListener listener;
    private final StreamList streams;
    private final Context context;

    public StreamAdapter(final Context context, final StreamList streams, final OnStreamClickListener listener) {
        this.streams = streams;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bein_max_item, parent, false);
        return new StreamViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        final StreamViewHolder holder = ((StreamViewHolder) viewHolder);

        holder.stream = streams.get(position);

        // A null entry skips all view binding; the holder only stores null.
        if (holder.stream != null) {
            holder.title.setText(streams.get(position).getTitle());

            Calendar date = GregorianCalendar.getInstance();
            // The seconds value is widened to long and scaled to milliseconds before building the
            // date.
            date.setTime(new Date((long) streams.get(position).getEmission().getStart().getTimestamp() * 1000L));

            // The text is assembled as day name, day of month, the localized joining word, month
            // name, a comma, the formatted time and an "h" suffix.
            holder.time.setText(AppUtils.getDayName(date, context) + " " + date.get(Calendar.DAY_OF_MONTH) + " " + context.getResources().getString(R.string.of) + " " + AppUtils.getMonthName(date, context) + ", " + AppUtils.timeFormat.format(date.getTime()) + "h");
            AppUtils.loadImage(holder.icon, streams.get(position).getExtendedInfo().getImages().getImage(), context);

            // Even positions take the first colour pair and odd positions the second, giving
            // striped rows. Both branches set both colours, so reused rows are always recoloured.
            if ((position % 2) == 0) {
                holder.matchBackground.setBackgroundColor(context.getResources().getColor(R.color.bg_ly_match));
                holder.iconBackground.setBackgroundColor(context.getResources().getColor(R.color.bg_ly_image));
            } else {
                holder.matchBackground.setBackgroundColor(context.getResources().getColor(R.color.bg_ly_match_b));
                holder.iconBackground.setBackgroundColor(context.getResources().getColor(R.color.bg_ly_image_b));
            }

            holder.liveButton.setVisibility(View.VISIBLE);

            // A new handler replaces any set by an earlier bind of this holder.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        listener.onStreamClick(holder.stream);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return streams.size();
    }

    public final class StreamViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final TextView title;
        public final TextView time;
        public final LinearLayout liveButton;
        public final ImageView icon;
        public final RelativeLayout matchBackground;
        public final RelativeLayout iconBackground;
        /**
         * Reassigned on each bind and read by the click handler when a click happens.
         */
        public Stream stream;

        public StreamViewHolder(View view) {
            super(view);
            root = view;
            title = (TextView) view.findViewById(R.id.match_title);
            time = (TextView) view.findViewById(R.id.match_time);
            liveButton = (LinearLayout) view.findViewById(R.id.button_direct);
            icon = (ImageView) view.findViewById(R.id.chanel_icon);
            matchBackground = (RelativeLayout) view.findViewById(R.id.ly_match);
            iconBackground = (RelativeLayout) view.findViewById(R.id.ly_icon);
        }

        @Override
        public String toString() {
            // Appends the shown title so debug output identifies the row.
            return super.toString() + " '" + title.getText() + "'";
        }
    }

    public interface OnStreamClickListener {
        void onStreamClick(Stream item);
    }
}
