/*
 * Feeds a list view with one row per channel. Each row shows the channel logo and the titles and
 * time ranges of the first two events in the channel's event list, labelled as now and next.
 * getView reuses a recycled row when one is passed and otherwise inflates the row layout. It then
 * sets every text field on each call, so a reused row never keeps the previous channel's text.
 * Event timestamps are in seconds and are scaled to milliseconds before formatting.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltavo.beinsports.R;
import com.raltavo.beinsports.model.Channel;
import com.raltavo.beinsports.model.ChannelList;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class ChannelListAdapter extends BaseAdapter {
	
	
	/**
	 * Data source of the list
	 */
	private ChannelList channels;
	
	/**
	 * Contexto de ejecución global.
	 */
	private final Context context;


	public ChannelListAdapter(final Context context, final ChannelList channels) {
		this.context = context;
		this.channels = channels;
	}

	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public Object getItem(int i) {
		return channels.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position itself is the row id, so ids stay stable only while the list order does not
		// change.
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.channel_list_item, parent, false);
		}

		Channel channel = channels.get(position);
		ImageView logo = (ImageView) convertView.findViewById(R.id.iv_ChannelLogo);
				
		// Both strings start empty, so a channel without events clears the fields of a recycled
		// row.
		String now = "";
		String nowTime = "";
		if(channel.getEvents().size() > 0) {
			
			now = channel.getEvents().get(0).getTitle(); 
			
			// The separator is added only when both title and subtitle are non-empty. For title
			// "Final" and subtitle "Leg 2" the text is "Final : Leg 2". An empty title gives just
			// the subtitle.
			if(!now.equals("") && !channel.getEvents().get(0).getSubTitle().equals("") ) {
				now += " : ";
			}
			
			now += channel.getEvents().get(0).getSubTitle();
			
			Calendar start_date = GregorianCalendar.getInstance();
			// The cast to long binds before the multiplication, so the seconds value is widened
			// first and the product by 1000 cannot overflow int.
			start_date.setTime(new Date((long) channel.getEvents().get(0).getEmission().getStart().getTimestamp()*1000));
			
			Calendar end_date = GregorianCalendar.getInstance();
			end_date.setTime(new Date((long) channel.getEvents().get(0).getEmission().getEnd().getTimestamp()*1000));
			// Start and end are formatted with the shared time format and joined by the localized
			// word between them.
			nowTime = AppUtils.timeFormat.format(start_date.getTime()) + " " + context.getResources().getString(R.string.to) + " " + AppUtils.timeFormat.format(end_date.getTime());
			
		}
		TextView tv_name = (TextView) convertView.findViewById(R.id.tv_now_pf);
		tv_name.setText(now);
		
		TextView tv_time = (TextView) convertView.findViewById(R.id.tv_now_hour_pf);
		tv_time.setText(nowTime);
		
		String nTitle = "";
		String nTime = "";
		
		// When a second event exists it fills the next-up fields exactly as the first event fills
		// the current ones. Otherwise those fields are cleared to empty text.
		if(channel.getEvents().size() > 1) {
			nTitle = channel.getEvents().get(1).getTitle(); 
			
			if(!nTitle.equals("") && !channel.getEvents().get(1).getSubTitle().equals("") ) {
				nTitle += " : ";
			}
			
			nTitle += channel.getEvents().get(1).getSubTitle();
			
			Calendar start_date = GregorianCalendar.getInstance();
			start_date.setTime(new Date((long) channel.getEvents().get(1).getEmission().getStart().getTimestamp()*1000));
			
			Calendar end_date = GregorianCalendar.getInstance();
			end_date.setTime(new Date((long) channel.getEvents().get(1).getEmission().getEnd().getTimestamp()*1000));
			nTime = AppUtils.timeFormat.format(start_date.getTime()) + " " + context.getResources().getString(R.string.to) + " " + AppUtils.timeFormat.format(end_date.getTime());
			
		}
		
		TextView nn_name = (TextView) convertView.findViewById(R.id.tv_next_pf);
		nn_name.setText(nTitle);
		
		TextView nn_time = (TextView) convertView.findViewById(R.id.tv_next_hour_pf);
		nn_time.setText(nTime);
		
		
		// The row view is tagged with its channel, so code that holds only the view can recover
		// the item.
		convertView.setTag(channels.get(position));
		
		// The logo is reloaded through the shared helper on every bind, including for reused rows.
		AppUtils.loadImage(logo, channel.getLogo(), context);
		
		return convertView;
	}
}
